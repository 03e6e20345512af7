/*
 * Loader of the radius nas table for a Hazelcast map. load turns one address into its secret, type
 * and VRF flag, and loadAll repeats load per key. loadAllKeys lists every address so Hazelcast can
 * fill the map at start.
 */
package org.cyberix.softwlc.hazelcast.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.softwlc.hazelcast.common.DbConst;

/** Loader of the map mysqlNas: NAS address to secret and type, from the radius table nas. */
public class NasLoader extends MysqlLoader<String, NasValue> {

    private static final String SELECT_NAS = "SELECT secret, type, use_vrf FROM nas WHERE nasname=?";
    private static final String SELECT_ALL_NAS = "SELECT nasname FROM nas";

    public NasLoader() {
        super("radius", DbConst.RADIUS_DB_DEFAULT);
    }

    /**
     * Counts a miss, then reads one row. No row, or any error, gives null, which Hazelcast takes
     * as no entry.
     */
    @Override
    public NasValue load(String ip) {
        metricMiss();
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(SELECT_NAS)) {
            ps.setString(1, ip);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new NasValue(rs.getString(1), rs.getString(2), rs.getBoolean(3)) : null;
            }
        } catch (Exception e) {
            logger.error("Error while load NAS {}. DB: {}", ip, connConfig, e);
            return null;
        }
    }

    /**
     * One query per key; keys without a row are left out of the result.
     */
    @Override
    public Map<String, NasValue> loadAll(Collection<String> keys) {
        Map<String, NasValue> map = new HashMap<>();
        for (String key : keys) {
            NasValue v = load(key);
            if (v != null) map.put(key, v);
        }
        return map;
    }

    /** Every NAS is loaded at start, so the NAS list shows them all. */
    @Override
    public Iterable<String> loadAllKeys() {
        List<String> keys = new ArrayList<>();
        // On a query error, the addresses read so far (or none) are returned and the error is
        // logged.
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(SELECT_ALL_NAS);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) keys.add(rs.getString(1));
        } catch (Exception e) {
            logger.error("Error while load NAS list. DB: {}", connConfig, e);
        }
        return keys;
    }
}
