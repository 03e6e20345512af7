/*
 * Writes Wi-Fi Cab event entries; each call inserts one new document into the storage's
 * collection, and nothing here reads, updates or deletes.
 */
package org.cyberix.radius.nbi.storage.wificab;

import java.util.Calendar;
import java.util.Date;

import org.bson.Document;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.storage.pcrf.MongoStorage;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/**
 * The event log Wi-Fi Cab shows (bean wificabEventlogStorage).
 */
public class EventLogStorage extends MongoStorage {

    /** Records that a MAC was bound to a RADIUS user, by whom and from where. */
    public void macAddLog(INbiRequest request, RadiusUser user, String mac, Calendar expires, Integer openTimeout)
            throws CyberixException {
        // Every key is written even when its value is null; date is the server's current time,
        // login and ip come from the request's CLIENT_NAME and CLIENT_IP parameters, and expires
        // is stored as the Calendar's Date so it is saved as a BSON date.
        getCollection2().insertOne(new Document(JsonMsgLabel.type.name(), "mac_add")
                .append("date", new Date())
                .append("login", request.getStringParam(INbiRequest.NbiRequestKey.CLIENT_NAME))
                .append(JsonMsgLabel.ip.name(), request.getStringParam(INbiRequest.NbiRequestKey.CLIENT_IP))
                .append(JsonMsgLabel.user_name.name(), user.getName())
                .append(JsonMsgLabel.user_domain.name(), user.getDomain())
                .append(JsonMsgLabel.mac.name(), mac)
                .append(JsonMsgLabel.expires.name(), expires == null ? null : expires.getTime())
                .append(JsonMsgLabel.open_timeout.name(), openTimeout));
    }
}
