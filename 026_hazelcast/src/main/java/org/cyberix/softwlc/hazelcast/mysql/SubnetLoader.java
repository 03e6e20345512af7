/*
 * Loader of the pcrf subnets table for a Hazelcast map. load reads the AP domain and id, SSID,
 * user domain and MAC for one NAS address and location. loadAll repeats load per key, and no keys
 * are preloaded.
 */
package org.cyberix.softwlc.hazelcast.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.softwlc.hazelcast.common.DbConst;

/** Loader of the map subnets: (NAS address, L2 interface) to the subnet's AP and SSID, from pcrf.subnets. */
public class SubnetLoader extends MysqlLoader<SubnetKey, SubnetValue> {

    private static final String SELECT_SUBNET =
            "SELECT ap_domain, ap_id, ssid_name, user_domain, mac FROM subnets WHERE nas_ip=? AND location=?";

    public SubnetLoader() {
        super("sql.pcrf", DbConst.PCRF_DB_DEFAULT);
    }

    @Override
    public SubnetValue load(SubnetKey key) {
        metricMiss();
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(SELECT_SUBNET)) {
            // A key with a null part binds SQL NULL, which no "=" comparison matches, so such a
            // key finds nothing.
            ps.setString(1, key.getNas());
            ps.setString(2, key.getIntf());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                SubnetValue value = new SubnetValue(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4));
                // The MAC is not a constructor argument, so it is set after the value is built.
                value.setMac(rs.getString(5));
                return value;
            }
        } catch (Exception e) {
            logger.error("Error while load subnet {}. DB: {}", key, connConfig, e);
            return null;
        }
    }

    @Override
    public Map<SubnetKey, SubnetValue> loadAll(Collection<SubnetKey> keys) {
        Map<SubnetKey, SubnetValue> map = new HashMap<>();
        for (SubnetKey key : keys) {
            SubnetValue v = load(key);
            if (v != null) map.put(key, v);
        }
        return map;
    }

    @Override
    public Iterable<SubnetKey> loadAllKeys() {
        // A null key set tells Hazelcast to preload nothing, so entries arrive only through load
        // on a miss.
        return null;
    }
}
