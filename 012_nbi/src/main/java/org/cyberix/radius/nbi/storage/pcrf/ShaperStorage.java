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

    /** The fields of the VLAN shaper of one direction in an SSID's shaper document. */
    private static List<String> vlanShaperFields(boolean down) {
        return down ? List.of(JsonMsgLabel.average_down.name(), JsonMsgLabel.peak_down.name())
                : List.of(JsonMsgLabel.average_up.name(), JsonMsgLabel.peak_up.name());
    }

    private static Bson vlanShaperFilter(String apDomain, NbiNameDomain ssid) {
        return Filters.and(Filters.eq(JsonMsgLabel.ap_domain.name(), apDomain),
                Filters.eq(ssidKey(ssid.getName()) + "." + JsonMsgLabel.ssid_domain.name(), ssid.getDomain()));
    }

    /**
     * The VLAN shaper (down or up) of the SSID in the AP domain: the values it sets, empty when the
     * SSID has none there.
     */
    public Document getVlanShaper(String apDomain, NbiNameDomain ssid, boolean down) throws CyberixException {
        Document result = new Document();
        Document doc = getCollection2().find(vlanShaperFilter(apDomain, ssid)).first();
        if (doc != null) {
            Document shaper = doc.get(JsonMsgLabel.ssid_shaper_list.name(), Document.class).get(ssid.getName(), Document.class);
            for (String field : vlanShaperFields(down)) {
                if (shaper.containsKey(field)) {
                    result.append(field, shaper.get(field));
                }
            }
        }
        return result;
    }

    /** The shaper document of the AP domain (its SSID shapers under ssid_shaper_list), or null. */
    public Document getDomainShapers(String apDomain) throws CyberixException {
        return getCollection2().find(Filters.eq(JsonMsgLabel.ap_domain.name(), apDomain)).first();
    }

    /** Removes the VLAN shaper (down or up) of the SSID in the AP domain; false when it had none. */
    public boolean deleteVlanShaper(String apDomain, NbiNameDomain ssid, boolean down) throws CyberixException {
        if (getVlanShaper(apDomain, ssid, down).isEmpty()) {
            return false;
        }
        List<Bson> unset = new ArrayList<>();
        for (String field : vlanShaperFields(down)) {
            unset.add(Updates.unset(ssidKey(ssid.getName()) + "." + field));
        }
        getCollection2().updateOne(vlanShaperFilter(apDomain, ssid), Updates.combine(unset));
        return true;
    }

    /** Moves the shapers of the SSID to its new name. */
    public void renameSSID(NbiSsid ssid, String newName) throws CyberixException {
        String key = ssidKey(ssid.getName());
        Bson filter = Filters.eq(key + "." + JsonMsgLabel.ssid_domain.name(), ssid.getDomain());
        getCollection2().updateMany(filter, Updates.rename(key, ssidKey(newName)));
        getCollection2().updateMany(Filters.eq(ssidKey(newName) + "." + JsonMsgLabel.ssid_domain.name(), ssid.getDomain()),
                Updates.set(ssidKey(newName) + "." + JsonMsgLabel.ssid_name.name(), newName));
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
