/*
 * Loads, for each account (username, SSID and RADIUS domain), the set of station keys stored for
 * it in the users table, acting as a map loader built on SqlLoader. A single lookup runs one query
 * for one account. Bulk lookups build IN-list queries of up to 500 accounts each. When bootstrap
 * is enabled, key preload pages through the table by id. Each requested key records a miss, and
 * database errors are logged and turned into null, a partial map or an empty key set rather than
 * thrown.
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
import org.cyberix.softwlc.apb.bean.AccountKey;
import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;

public class UsersByAccountLoader extends SqlLoader<AccountKey, Set<StaKeyBean>> {
    private final Logger logger = LogManager.getLogger(UsersByAccountLoader.class);
    /**
     * Completed at run time by appending one "(?, ?, ?)" group per account and then a closing
     * parenthesis.
     */
    private static final String BATCH_SELECT_TEMPLATE = """
SELECT mac, username, mobility_domain, ssid, radius_domain
 FROM users
 WHERE (username, ssid, radius_domain) IN (
""";
    private static final String SELECT_USERS_QUERY = """
SELECT mac,mobility_domain FROM users
 WHERE username=? AND ssid=? AND radius_domain=?
""";

    /**
     * Keyset paging: the id of the last row read becomes the lower bound of the next page, so
     * pages do not overlap.
     */
    private static final String SELECT_ALL_KEYS_QUERY = """
SELECT id,username,ssid,radius_domain FROM users WHERE id > ? ORDER BY id LIMIT ?
""";

    @Override
    public Set<StaKeyBean> load(AccountKey accountKey) {
        metricMiss();
        // The connection is closed by try-with-resources whether the query succeeds or fails. Any
        // failure returns null after logging, while an account with no rows gives an empty set.
        try (Connection connection = getConnection()) {
            return loadUsersByAccount(connection, accountKey);
        } catch (Exception e) {
            logger.error("Failed to load account " + accountKey, e);
        }
        return null;
    }

    /**
     * Loads all requested accounts from database. In one sql query loading max keys limited
     * by batchSize variable
     * @param keys list of AccountKeys
     */
    @Override
    public Map<AccountKey, Set<StaKeyBean>> loadAll(Collection<AccountKey> keys) {
        Map<AccountKey, Set<StaKeyBean>> resultMap = new HashMap<>();
        int batchSize = 500;
        List<AccountKey> keyList = new ArrayList<>(keys);
        try (Connection connection = getConnection()) {
            // For example, 1200 keys give the batches [0,500), [500,1000) and [1000,1200), each
            // run as its own statement on the same connection.
            for (int i = 0; i < keyList.size(); i += batchSize) {
                int end = Math.min(i + batchSize, keyList.size());
                List<AccountKey> selectedKeys = keyList.subList(i, end);
                // For three keys this yields "(?, ?, ?),(?, ?, ?),(?, ?, ?)". Parameters are then
                // bound as username, SSID and RADIUS domain for each key, so the index runs from 1
                // to 9.
                String placeholders = selectedKeys.stream()
                    .map(k -> "(?, ?, ?)")
                    .collect(Collectors.joining(","));
                String sql = BATCH_SELECT_TEMPLATE + placeholders + ")";
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    int index = 1;
                    for (AccountKey key : selectedKeys) {
                        // we will get cache miss for each key
                        metricMiss();
                        ps.setString(index++, key.getUsername());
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
                            // Rows are grouped under the account key rebuilt from each row, so
                            // accounts with no rows are absent from the map rather than mapped to
                            // empty sets.
                            AccountKey accountKey = new AccountKey(username, ssid, radiusDomain);
                            MobilityDomainBean mobilityDomainBean = new MobilityDomainBean(ssid, radiusDomain, mobilityDomain);
                            StaKeyBean staKeyBean = new StaKeyBean(mac, username, mobilityDomainBean);
                            resultMap.computeIfAbsent(accountKey, k -> new HashSet<>()).add(staKeyBean);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An error stops all remaining batches, but accounts filled by earlier batches are
            // still returned.
            logger.error("Failed to load all accounts", e);
        }
        return resultMap;
    }

    @Override
    public Iterable<AccountKey> loadAllKeys() {
        logger.info("Started loading all accounts keys");
        Set<AccountKey> allKeys = new HashSet<>();
        // With bootstrap disabled, or on any failure, an empty key set is returned and nothing is
        // preloaded.
        if (bootstrapEnabled) {
            try (Connection connection = getConnection()) {
                allKeys = loadKeys(connection);
            } catch (Exception e) {
                logger.error("Failed to load all keys. Map will be empty on start", e);
            }
        }
        logger.info("Finished loading all accounts keys");
        return allKeys;
    }

    private Set<AccountKey> loadKeys(Connection connection) throws SQLException {
        Set<AccountKey> result = new HashSet<>();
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
                        // Rows come back ordered by id, so the last id read is the largest and
                        // bounds the next page.
                        lastId = resultSet.getLong(1);
                        rowCount++;
                        String username = resultSet.getString(2);
                        String ssid = resultSet.getString(3);
                        String radiusDomain = resultSet.getString(4);
                        result.add(new AccountKey(username, ssid, radiusDomain));
                    }
                }
                // A page shorter than the limit ends the loop. With a limit of 1000 and 2500 rows,
                // the pages hold 1000, 1000 and 500 rows. With exactly 2000 rows, a third, empty
                // query is needed to stop. Accounts repeated across rows collapse in the set.
                moreDataAvailable = rowCount == limit;
            }
        }
        return result;
    }

    private Set<StaKeyBean> loadUsersByAccount(Connection connection, AccountKey accountKey) throws SQLException {
        Set<StaKeyBean> result = new HashSet<>();

        try (PreparedStatement ps = connection.prepareStatement(SELECT_USERS_QUERY)) {
            String ssid = accountKey.getSsid();
            String radiusDomain = accountKey.getRadiusDomain();
            String username = accountKey.getUsername();
            ps.setString(1, username);
            ps.setString(2, ssid);
            ps.setString(3, radiusDomain);
            try (ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    String mac = resultSet.getString(1);
                    String mobilityDomain = resultSet.getString(2);
                    // SSID and RADIUS domain are taken from the account key, not the row, because
                    // the query already filtered on them.
                    MobilityDomainBean mobilityDomainBean = new MobilityDomainBean(ssid, radiusDomain, mobilityDomain);
                    StaKeyBean keyBean = new StaKeyBean(mac, username, mobilityDomainBean);
                    result.add(keyBean);
                }
            }
        }

        return result;
    }
}
