/*
 * Loader of tariff limits for a Hazelcast map. load gathers the name-value parameters of one
 * tariff code and builds its value from the simultaneous-use limit and the per-state session
 * timeouts. loadAll repeats load per key, and nothing is preloaded.
 */
package org.cyberix.softwlc.hazelcast.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.softwlc.hazelcast.common.DbConst;

/** Loader of the map mysqlTariff: a tariff code (the radusergroup group) to its limits. */
public class TariffLoader extends MysqlLoader<String, TariffValue> {

    public static final String SIMUSE_PARAM = "Simultaneous-Use";
    /**
     * Prefix of the timeout parameters; the rest of the name is the state number.
     */
    public static final String STATE_TIMEOUT_PARAM = "Cyberix-State-Session-Timeout-";

    private static final String SELECT_PARAMS = "SELECT p.param_name, p.param_value FROM TARIFF_PARAMS p"
            + " JOIN TARIFF t ON p.parent_id=t.id WHERE t.tariff_code=?";

    public TariffLoader() {
        super("radius", DbConst.RADIUS_DB_DEFAULT);
    }

    @Override
    public TariffValue load(String code) {
        metricMiss();
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(SELECT_PARAMS)) {
            ps.setString(1, code);
            Map<String, String> params = new HashMap<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) params.put(rs.getString(1), rs.getString(2));
            }
            // A code with no parameter rows, whether unknown or empty, gives null.
            if (params.isEmpty()) return null;
            // An absent Simultaneous-Use counts as 0. A value that is not a whole number throws,
            // and the whole tariff loads as null.
            TariffValue value = new TariffValue(Integer.parseInt(params.getOrDefault(SIMUSE_PARAM, "0").trim()));
            params.forEach((name, v) -> {
                // For example, "Cyberix-State-Session-Timeout-3" with "600" maps state 3 to 600.
                // Blank values are skipped, and a name suffix that is not a number fails the whole
                // load.
                if (name.startsWith(STATE_TIMEOUT_PARAM) && v != null && !v.isBlank()) {
                    value.getStateTimeouts().put(Integer.parseInt(name.substring(STATE_TIMEOUT_PARAM.length())),
                            Long.parseLong(v.trim()));
                }
            });
            return value;
        } catch (Exception e) {
            logger.error("Error while load tariff {}. DB: {}", code, connConfig, e);
            return null;
        }
    }

    @Override
    public Map<String, TariffValue> loadAll(Collection<String> keys) {
        Map<String, TariffValue> map = new HashMap<>();
        for (String key : keys) {
            TariffValue v = load(key);
            if (v != null) map.put(key, v);
        }
        return map;
    }

    @Override
    public Iterable<String> loadAllKeys() {
        // Null lets Hazelcast skip the preload, so tariffs are read one code at a time on a miss.
        return null;
    }
}
