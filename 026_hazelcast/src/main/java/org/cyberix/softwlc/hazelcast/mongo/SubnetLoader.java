/*
 * Loads subnet attributes into a Hazelcast map from the Mongo subnets collection. Each lookup
 * finds the first document that matches the key's NAS address and interface, and it yields a value
 * only when that document has an ap_domain. Bulk loads repeat the single-key lookup, and no keys
 * are preloaded.
 */
package org.cyberix.softwlc.hazelcast.mongo;

import org.cyberix.softwlc.hazelcast.mysql.SubnetKey;
import org.cyberix.softwlc.hazelcast.mysql.SubnetValue;

import com.mongodb.BasicDBObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.bson.Document;
import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.pcrf.common.mongo.PcrfCollection;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

public class SubnetLoader extends MongoPcrfLoader<SubnetKey, SubnetValue> {

    public SubnetLoader() {
        super(PcrfCollection.subnets.name(), "mongo.pcrf", DbConst.MONGO_PCRF_DEFAULT);
    }

    @Override
    public SubnetValue load(SubnetKey key) {
        // Counted before any check, so keys that are rejected or not found are also recorded as
        // misses.
        metricMiss();
        if (collection == null) {
            logger.error("No collection has been initialized to load subnet");
            return null;
        }
        if (key == null) {
            logger.error("Null key requested on try to load subnet");
            return null;
        }
        if (key.getNas() == null) {
            logger.error("Mandatory param '{}' not found at subnet key {} on try to load subnet", JsonMsgLabel.nas_ip.name(), key);
            return null;
        }
        if (key.getIntf() == null) {
            logger.error("Mandatory param '{}' not found at subnet key {} on try to load subnet", JsonMsgLabel.location.name(), key);
            return null;
        }
        // The key's interface is matched against the stored location field, and the NAS against
        // nas_ip. Both must be non-null, as checked above.
        BasicDBObject query = new BasicDBObject();
        query.put(JsonMsgLabel.nas_ip.name(), key.getNas());
        query.put(JsonMsgLabel.location.name(), key.getIntf());
        Document doc = collection.find(query).limit(1).first();
        if (doc != null) {
            String apDomain = doc.getString(JsonMsgLabel.ap_domain.name());
            // A document without ap_domain yields null, so nothing is stored and a later access
            // queries Mongo again. The other fields and mac may still be null.
            if (apDomain != null) {
                SubnetValue value = new SubnetValue(apDomain, doc.getString(JsonMsgLabel.ap_id.name()),
                        doc.getString(JsonMsgLabel.ssid_name.name()), doc.getString(JsonMsgLabel.user_domain.name()));
                value.setMac(doc.getString(JsonMsgLabel.mac.name()));
                return value;
            } else {
                logger.debug("Mandatory param '{}' not found at subnet value {}. Reload it later.", JsonMsgLabel.ap_domain.name(), key);
                return null;
            }
        }
        return null;
    }

    @Override
    public Map<SubnetKey, SubnetValue> loadAll(Collection<SubnetKey> keys) {
        Map<SubnetKey, SubnetValue> map = new HashMap<>();
        for (SubnetKey key : keys) {
            SubnetValue net = this.load(key);
            // Keys with no usable document are left out of the result rather than mapped to null.
            if (net != null) map.put(key, net);
        }
        return map;
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public Iterable<SubnetKey> loadAllKeys() {
        // Returning null tells Hazelcast there are no keys to preload, so entries load only on
        // demand.
        return null;
    }
}
