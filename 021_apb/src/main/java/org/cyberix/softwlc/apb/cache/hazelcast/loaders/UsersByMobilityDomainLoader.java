/*
 * Loads, for each mobility domain (mobility domain, SSID and RADIUS domain), the set of station
 * keys in the users table that belong to it, acting as a map loader built on SqlLoader. A single
 * lookup pages through matching rows by id, 10000 rows at a time. Bulk lookups send IN-list
 * queries of up to 500 domains each. When bootstrap is enabled, key preload pages over the whole
 * table by id. Misses are recorded per requested key, and database errors are logged, giving null,
 * a partial map or an empty key set.
 */
package org.cyberix.softwlc.apb.cache.hazelcast.loaders;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;

public class UsersByMobilityDomainLoader extends SqlLoader<MobilityDomainBean, Set<StaKeyBean>> {
    private static final Logger logger = LogManager.getLogger(UsersByMobilityDomainLoader.class);
    /**
     * Filters on one domain and pages by id: each run passes the last id seen and a row limit.
     */
    private static final String SELECT_USERS_QUERY = """
SELECT id,mac,username FROM users
 WHERE id > ? AND mobility_domain=? AND ssid=? AND radius_domain=? ORDER BY id LIMIT ?
""";
    /**
     * Uses the same keyset paging over the whole table, but yields the domain columns of each row.
     */
    private static final String SELECT_ALL_KEYS_QUERY =
        "    SELECT id,mobility_domain, ssid, radius_domain FROM users WHERE id > ? ORDER BY id LIMIT ?\n";
    /**
     * Completed at run time by appending one "(?, ?, ?)" group per domain and then a closing
     * parenthesis.
     */
    private static final String BATCH_SELECT_TEMPLATE = """
SELECT mac, username, mobility_domain, ssid, radius_domain
 FROM users
 WHERE (mobility_domain, ssid, radius_domain) IN (
""";

    @Override
    public Set<StaKeyBean> load(MobilityDomainBean key) {
        metricMiss();
        // One connection is used per call and closed by try-with-resources. A failure logs and
        // returns null, while a domain with no rows yields an empty set.
        try (Connection connection = getConnection()) {
            return loadUsersByMobilityDomain(connection, key);
        } catch (Exception e) {
            logger.error("Failed to load users by mobility domain " + key, e);
        }
        return null;
    }

    @Override
    public Map<MobilityDomainBean, Set<StaKeyBean>> loadAll(Collection<MobilityDomainBean> keys) {
        Map<MobilityDomainBean, Set<StaKeyBean>> resultMap = new HashMap<>();
        int batchSize = 500;
        List<MobilityDomainBean> keyList = new ArrayList<>(keys);
        try (Connection connection = getConnection()) {
            // Batches of 500: for example, 501 keys make one statement with 500 groups (1500
            // parameters) and a second statement with one group.
            for (int i = 0; i < keyList.size(); i += batchSize) {
                int end = Math.min(i + batchSize, keyList.size());
                List<MobilityDomainBean> selectedKeys = keyList.subList(i, end);
                String placeholders = selectedKeys.stream()
                    .map(k -> "(?, ?, ?)")
                    .collect(Collectors.joining(","));
                String sql = BATCH_SELECT_TEMPLATE + placeholders + ")";
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    int index = 1;
                    for (MobilityDomainBean key : selectedKeys) {
                        // we will get cache miss for each key
                        metricMiss();
                        // Binding order follows the IN tuple (mobility_domain, ssid,
                        // radius_domain), which differs from the MobilityDomainBean constructor
                        // order (ssid, radiusDomain, mobilityDomain) used below.
                        ps.setString(index++, key.getMobilityDomain());
                        ps.setString(index++, key.getSsid());
                        ps.setString(index++, key.getRadiusDomain());
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            String mac = rs.getString(1);
                            String username = rs.getString(2);
                            String mobilityDomain = rs.getString(3);
                            String ssid = rs.getString(4);
                            String radiusDomain = rs.getString(5);
                            MobilityDomainBean mobilityDomainBean = new MobilityDomainBean(ssid, radiusDomain, mobilityDomain);
                            StaKeyBean keyBean = new StaKeyBean(mac, username, mobilityDomainBean);
                            // Rows are grouped under the domain rebuilt from each row, and domains
                            // with no rows are left out of the map.
                            resultMap.computeIfAbsent(mobilityDomainBean, k -> new HashSet<>()).add(keyBean);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An error ends the remaining batches, but entries from earlier batches are still
            // returned.
            logger.error("Failed to load all by mobility domains", e);
        }
        return resultMap;
    }

    public Iterable<MobilityDomainBean> loadAllKeys() {
        logger.info("Start loading mobility keys");
        Set<MobilityDomainBean> mobilityDomainKeys = new HashSet<>();
        // With bootstrap disabled, or on any failure, the key set is empty and nothing is
        // preloaded.
        if (bootstrapEnabled) {
            try (Connection connection = getConnection()) {
                mobilityDomainKeys = loadKeys(connection);
            } catch (Exception e) {
                logger.error("Failed to load all keys. Map will be empty on start", e);
            }
        }
        logger.info("Finished loading mobility keys");
        return mobilityDomainKeys;
    }

    private Set<MobilityDomainBean> loadKeys(Connection connection) throws SQLException {
        Set<MobilityDomainBean> result = new HashSet<>();
        int limit = bootstrapBatchSize;
        long lastId = 0L;
        try (PreparedStatement keysPs = connection.prepareStatement(SELECT_ALL_KEYS_QUERY)) {
            boolean moreDataAvailable = true;
            while (moreDataAvailable) {
                keysPs.setLong(1, lastId);
                keysPs.setInt(2, limit);
                int rowCount = 0;
                try (ResultSet resultSet = keysPs.executeQuery()) {
                    while (resultSet.next()) {
                        rowCount++;
                        lastId = resultSet.getLong(1);
                        String mobilityDomain = resultSet.getString(2);
                        String ssid = resultSet.getString(3);
                        String radiusDomain = resultSet.getString(4);
                        // Many users share a domain, so the set collapses repeats and only
                        // distinct domains are returned.
                        result.add(new MobilityDomainBean(ssid, radiusDomain, mobilityDomain));
                    }
                }
                moreDataAvailable = rowCount == limit;
            }
        }
        return result;
    }

    private Set<StaKeyBean> loadUsersByMobilityDomain(Connection connection,
                                                      MobilityDomainBean mobilityDomainBean) throws SQLException {
        Set<StaKeyBean> result = new HashSet<>();
        // Page size for a single domain. For example, 25000 matching rows take three queries
        // returning 10000, 10000 and 5000 rows.
        int limit = 10000;
        long lastId = 0L;
        try (PreparedStatement ps = connection.prepareStatement(SELECT_USERS_QUERY)) {
            boolean moreDataAvailable = true;
            while (moreDataAvailable) {
                int rowCount = 0;
                ps.setLong(1, lastId);
                ps.setString(2, mobilityDomainBean.getMobilityDomain());
                ps.setString(3, mobilityDomainBean.getSsid());
                ps.setString(4, mobilityDomainBean.getRadiusDomain());
                ps.setInt(5, limit);
                try (ResultSet resultSet = ps.executeQuery()) {
                    while (resultSet.next()) {
                        // Rows are ordered by id, so the last id read is the bound for the next
                        // page.
                        lastId = resultSet.getLong(1);
                        rowCount++;
                        String mac = resultSet.getString(2);
                        String username = resultSet.getString(3);
                        StaKeyBean keyBean = new StaKeyBean(mac, username, mobilityDomainBean);
                        result.add(keyBean);
                    }
                }
                // The loop stops at the first page shorter than the limit, so a row count that is
                // a multiple of 10000 costs one extra empty query.
                moreDataAvailable = rowCount == limit;
            }
        }
        return result;
    }
}
