package org.cyberix.radius.nbi.storage.pcrf;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.object.response.NbiSsid;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

/**
 * The VLAN shapers the PCRF applies (bean pcrfShapersStorage): one document per AP domain with
 * its SSID shapers under ssid_shaper_list, keyed by SSID name.
 */
public class ShaperStorage extends MongoStorage implements DomainAwareStorage {

    private static String ssidKey(String ssidName) {
        return JsonMsgLabel.ssid_shaper_list.name() + "." + ssidName;
    }

    /**
     * Removes the shapers of the SSID, in the given AP domain or (null) in all of them; returns
     * the AP domains whose shapers changed.
     */
    public List<String> deleteVlanShaper(String apDomain, NbiNameDomain ssid) throws CyberixException {
        String key = ssidKey(ssid.getName());
        Bson filter = Filters.eq(key + "." + JsonMsgLabel.ssid_domain.name(), ssid.getDomain());
        if (apDomain != null) {
            filter = Filters.and(filter, Filters.eq(JsonMsgLabel.ap_domain.name(), apDomain));
        }
        List<String> changed = new ArrayList<>();
        for (Document doc : getCollection2().find(filter)) {
            changed.add(doc.getString(JsonMsgLabel.ap_domain.name()));
        }
        if (!changed.isEmpty()) {
            getCollection2().updateMany(filter, Updates.unset(key));
        }
        return changed;
    }

    /** Moves the shapers of the SSID to its new name. */
    public void renameSSID(NbiSsid ssid, String newName) throws CyberixException {
        String key = ssidKey(ssid.getName());
        Bson filter = Filters.eq(key + "." + JsonMsgLabel.ssid_domain.name(), ssid.getDomain());
        getCollection2().updateMany(filter, Updates.combine(Updates.rename(key, ssidKey(newName)),
                Updates.set(ssidKey(newName) + "." + JsonMsgLabel.ssid_name.name(), newName)));
    }

    private Bson domainFilter(String domain) {
        return Filters.regex(JsonMsgLabel.ap_domain.name(),
                DomainUtils.domainsToRegexp(java.util.Collections.singletonList("." + domain)));
    }

    @Override
    public List<String> isDomainNameUsed(String domain) throws CyberixException {
        List<String> result = new ArrayList<>();
        for (Document doc : getCollection2().find(domainFilter(domain))) {
            result.add("Shaper of AP domain='" + doc.getString(JsonMsgLabel.ap_domain.name()) + "'");
        }
        return result;
    }

    @Override
    public void deleteDomainDependencies(String domain) throws CyberixException {
        getCollection2().deleteMany(domainFilter(domain));
    }
}
