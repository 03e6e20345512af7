/*
 * Looks up the reversed domain string stored for an IP address in the CYBERIX_OBJ_GEO table of the
 * EMS database, as a loader keyed by IP. load opens one connection per key and passes it to
 * loadGeoObject, which runs the query. loadAll calls load once for each key.
 */
package org.cyberix.softwlc.pcrf.hazelcast.geo;

import com.google.common.base.Strings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.mysql.MysqlLoader;

public class GeoObjectLoader extends MysqlLoader<String, String> {
    private static final String LOAD_GEO_BY_IP = "SELECT REVERSE(domain) FROM CYBERIX_OBJ_GEO WHERE ip=?";

    public GeoObjectLoader() {
        // Passes "sql.ems" and DbConst.EMS_DB_DEFAULT to MysqlLoader; getConnection, logger and
        // connConfig used below are inherited.
        super("sql.ems", DbConst.EMS_DB_DEFAULT);
    }

    @Override
    public Iterable<String> loadAllKeys() {
        return null;
    }

    @Override
    public Map<String, String> loadAll(Collection<String> keysC) {
        Map<String, String> geoObjects = new HashMap<>();
        for (String key : keysC) {
            // A key with no row, an empty key or a failed query still gets an entry, mapped to
            // null, so the map holds one entry per distinct key.
            geoObjects.put(key, load(key));
        }
        return geoObjects;
    }

    @Override
    public String load(String ip) {
        // Counted before the empty check, so rejected keys are counted too.
        metricMiss();
        if (Strings.isNullOrEmpty(ip)) {
            logger.error("Null ip requested on try to load geo_obj");
            return null;
        }
        try (Connection connection = getConnection()) {
            return loadGeoObject(ip, connection);
        } catch (final Exception e) {
            logger.error("Error while load GEO_OBJ for ip: '{}'. DB: {}", e, ip, connConfig);
            return null;
        }
    }

    private String loadGeoObject(final String ip, Connection connection) {
        try (PreparedStatement psGeoObj = connection.prepareStatement(LOAD_GEO_BY_IP)) {
            psGeoObj.setString(1, ip);
            try (ResultSet resultSet = psGeoObj.executeQuery()) {
                if (resultSet.next()) {
                    // Only the first row is read; further rows for the same ip are ignored.
                    return resultSet.getString(1);
                }
                logger.debug("No GEO_OBJ found by ip: {}", ip);
            }
        } catch (final Exception e) {
            logger.error("Error while load GEO_OBJ for '{}'. DB: {}", e, ip, connConfig);
        }
        return null;
    }
}
