/*
 * Fetches a VRF's secret and port from the vrf table of the pcrf MySQL database by VRF name,
 * serving as a loader over String keys. load and loadAll each open one connection from the
 * inherited getConnection, close it by try-with-resources, and pass it to loadVrfValue, which runs
 * the prepared lookup. Failures are logged and absorbed: load returns null, and loadAll returns
 * whatever entries it gathered.
 */
package org.cyberix.softwlc.pcrf.hazelcast.vrf;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.mysql.MysqlLoader;

public class VrfLoader extends MysqlLoader<String, VrfValue> {

    public VrfLoader() {
        super("sql.pcrf", DbConst.PCRF_DB_DEFAULT);
    }

    @Override
    public Iterable<String> loadAllKeys() {
        // No key set is offered, so entries are loaded only on demand through load or loadAll.
        return null;
    }

    @Override
    public void destroy() {
        logger.debug("Destroy!");
    }

    @Override
    public VrfValue load(String vrf) {
        // Runs before the null check, so it is reached even for a rejected key.
        metricMiss();

        if (vrf == null) {
            logger.error("Null key requested on try to load vrf");
            return null;
        }

        VrfValue value = null;
        try (Connection connection = getConnection()) {
            value = loadVrfValue(vrf, connection);
        }
        catch (Exception e) {
            logger.error("Error while load VRF for '{}'. DB: {}", vrf, connConfig, e);
        }
        return value;
    }

    @Override
    public Map<String, VrfValue> loadAll(Collection<String> keys) {
        Map<String, VrfValue> map = new HashMap<>();

        // One connection serves every key. Keys without a row are left out, and because
        // loadVrfValue catches its own errors, a failing key is skipped instead of ending the
        // loop.
        try (Connection connection = getConnection()) {
            for (String key : keys) {
                VrfValue value = loadVrfValue(key, connection);
                if (null != value) {
                    map.put(key, value);
                }
            }
        }
        catch (Exception e) {
            logger.error("Error while load all VRF. DB: {}", connConfig, e);
        }
        return map;
    }

    /**
     * The caller owns and closes the connection. Only the first matching row is read, and a SQL
     * NULL port comes back as 0 from getInt.
     */
    public VrfValue loadVrfValue(String vrfName, Connection connection) {
        try (PreparedStatement ps = connection.prepareStatement("SELECT secret, port FROM vrf WHERE name=?")) {
            ps.setString(1, vrfName);
            try (ResultSet resultSetVrf = ps.executeQuery()) {
                if (resultSetVrf.next()) {
                    String vrfSecret = resultSetVrf.getString(1);
                    int port = resultSetVrf.getInt(2);
                    return new VrfValue(vrfSecret, port);
                }
                logger.debug("No VRF found by {}", vrfName);
            }
        }
        catch (Exception e) {
            logger.error("Error while load VRF for '{}'. DB: {}", vrfName, connConfig, e);
        }
        return null;
    }
}
