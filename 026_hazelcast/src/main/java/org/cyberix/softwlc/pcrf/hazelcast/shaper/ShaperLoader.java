/*
 * Builds a ShaperValue for an access-point domain by combining the shapers table rows of that
 * domain and of each parent domain, together with each row's SSID shapers from ssid_shapers. load
 * and loadAll pass the key to loadSummaryShaper. It climbs the chain through
 * DomainTools.getParentDomain and calls loadSingleDomainShaper for each domain, which calls
 * loadSsidShapers with that row's id. Each merge only fills what is still unset, so the nearest
 * domain with a row wins. A key for which no domain in the chain has a row yields no value.
 */
package org.cyberix.softwlc.pcrf.hazelcast.shaper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.mysql.MysqlLoader;
import org.cyberix.softwlc.hazelcast.tools.DomainTools;

public class ShaperLoader extends MysqlLoader<String, ShaperValue> {
    public static final String LOAD_SHAPER = "SELECT id, average_down, average_up, peak_down, peak_up FROM shapers WHERE ap_domain = ?";
    public static final String LOAD_SSID_SHAPERS =
            """
                        SELECT ssid_name, ssid_domain, average_down, average_up, peak_down, peak_up
                        FROM ssid_shapers WHERE shaper_id = ?
                    """;
    
    public ShaperLoader() {
        super("sql.pcrf", DbConst.PCRF_DB_DEFAULT);
    }

    @Override
    public void destroy() {
    }

    @Override
    public Iterable<String> loadAllKeys() {
        return null;
    }
    
    @Override
    public ShaperValue load(final String key) {
        // Counted before the null check, once per call.
        metricMiss();
        
        if (key == null) {
            logger.error("Null key requested on try to load shaper");
            return null;
        }
        
        // One connection serves every query of the walk up the domain chain.
        try (Connection connection = getConnection()) {
            ShaperValue summary = loadSummaryShaper(key, connection);
            // apDomain is set only by a loaded row, so null here means no domain from the key to
            // the top of the chain has a shapers row; otherwise it holds the nearest such domain,
            // which may be a parent rather than the key itself.
            if (summary.getApDomain() == null) {
                logger.debug("No shaper found for '{}'", key);
                return null;
            }
            return summary;
        } catch (Exception e) {
            logger.error("Failed to load shaper", e);
            return null;
        }
    }

    @Override
    public Map<String, ShaperValue> loadAll(final Collection<String> keysC) {
        final Map<String, ShaperValue> map = new HashMap<>();
        // All keys share one connection; an exception for any key ends the loop, and the returned
        // map holds only the keys finished before it.
        try (Connection connection = getConnection()) {
            for (final String key : keysC) {
                metricMiss();
                if (key == null) {
                    logger.error("Null key requested on try to load shaper");
                    continue;
                }

                final ShaperValue shaperValue = loadSummaryShaper(key, connection);
                // Keys with no shaper anywhere in their chain get no entry at all, rather than a
                // null mapping.
                if (shaperValue.getApDomain() != null) {
                    map.put(key, shaperValue);
                }
            }
        } catch (Exception e) {
            logger.error("Failed to load all shapers", e);
        }
        return map;
    }
    
    /**
     * Loads the shaper row for exactly this domain, with its SSID shapers, or null if there is no
     * row; a failed query throws.
     */
    private ShaperValue loadSingleDomainShaper(final String key, Connection connection) {
        try (PreparedStatement ps = connection.prepareStatement(LOAD_SHAPER)) {
            ps.setString(1, key);
            try (ResultSet resultSet = ps.executeQuery()) {
                if (resultSet.next()) {
                    int shaperId = resultSet.getInt(1);
                    long averageDown = resultSet.getLong(2);
                    long averageUp = resultSet.getLong(3);
                    long peakDown = resultSet.getLong(4);
                    long peakUp = resultSet.getLong(5);
    
                    final ShaperValue value = new ShaperValue();
                    // The value is new, so each IfAbsent setter stores the column value; getLong
                    // yields 0 for an SQL NULL, and toJson later omits 0.
                    value.setApDomainIfAbsent(key);
                    value.setAverageDownIfAbsent(averageDown);
                    value.setAverageUpIfAbsent(averageUp);
                    value.setPeakDownIfAbsent(peakDown);
                    value.setPeakUpIfAbsent(peakUp);
                    
                    Set<ShaperSsid> ssidShapers = loadSsidShapers(shaperId, key, connection);
                    // ShaperValue keys SSIDs by name, so of two rows with the same ssid_name only
                    // the first one reached in this set's iteration is kept.
                    ssidShapers.forEach(value::addSsidIfAbsent);
                    
                    return value;
                }
            }
        } catch (Exception e) {
            // Errors stop the walk up the tree so no parent shaper stands in for this domain.
            logger.error("Failed to load shaper by key {}", e, key);
            throw new IllegalStateException("Failed to load shaper by key " + key, e);
        }
        return null;
    }
    
    private Set<ShaperSsid> loadSsidShapers(final int shaperId, final String apDomain, Connection connection) {
        Set<ShaperSsid> ssidShapers = new HashSet<>();
        try (PreparedStatement ps = connection.prepareStatement(LOAD_SSID_SHAPERS)) {
            ps.setInt(1, shaperId);
            try (ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    String ssidName = resultSet.getString(1);
                    String ssidDomain = resultSet.getString(2);
                    long averageDown = resultSet.getLong(3);
                    long averageUp = resultSet.getLong(4);
                    long peakDown = resultSet.getLong(5);
                    long peakUp = resultSet.getLong(6);
    
                    // Each SSID records the domain queried here, which is the row's owner and not
                    // necessarily the key originally requested.
                    ShaperSsid shaperSsid = new ShaperSsid(ssidName, ssidDomain, apDomain);
                    shaperSsid.setAverageDownIfAbsent(averageDown);
                    shaperSsid.setAverageUpIfAbsent(averageUp);
                    shaperSsid.setPeakDownIfAbsent(peakDown);
                    shaperSsid.setPeakUpIfAbsent(peakUp);
                    ssidShapers.add(shaperSsid);
                }
            }
        } catch (Exception e) {
            // On failure no partial set is returned.
            logger.error("Failed to load SSID shapers by shaper id {}", e, shaperId);
            throw new IllegalStateException("Failed to load SSID shapers by shaper id " + shaperId, e);
        }
        
        return ssidShapers;
    }
    
    private ShaperValue loadSummaryShaper(final String key, Connection connection) {
        ShaperValue summary = new ShaperValue();
    
        // Walk up the domain tree; values of the nearer domain take precedence
        String domain = key;
        // Example: the key's row has averageDown 500 and its parent's row has 1000. The key is
        // merged first, so the summary keeps 500 and the parent's value is skipped; the parent
        // only adds SSIDs whose names the key's row lacks. The loop runs to the top of the chain
        // even after a row is found.
        while (domain != null) {
            ShaperValue value = loadSingleDomainShaper(domain, connection);
            if (value != null) {
                summary.merge(value);
            }
            domain = DomainTools.getParentDomain(domain);
        }
        
        return summary;
    }
}
