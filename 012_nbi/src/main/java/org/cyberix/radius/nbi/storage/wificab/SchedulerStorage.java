package org.cyberix.radius.nbi.storage.wificab;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.storage.pcrf.MongoStorage;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

import com.mongodb.client.model.Filters;

/**
 * The work-time schedules Wi-Fi Cab keeps for SSIDs (bean schedulerStorage).
 */
public class SchedulerStorage extends MongoStorage {

    /** Removes every schedule of the SSID. */
    public void removeSchedules(NbiNameDomain ssid) throws CyberixException {
        getCollection2().deleteMany(Filters.and(Filters.eq(JsonMsgLabel.ssid_name.name(), ssid.getName()),
                Filters.eq(JsonMsgLabel.ssid_domain.name(), ssid.getDomain())));
    }
}
