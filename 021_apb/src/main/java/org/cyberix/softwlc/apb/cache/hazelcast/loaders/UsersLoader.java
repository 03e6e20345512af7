/*
 * Persists station records for a Hazelcast map keyed by StaKeyBean, using a users table and a
 * scenarios table joined by users.id = scenarios.pid. Every lookup, update and delete finds the
 * user row through user_hash, an MD5 digest of the key fields built by buildSessionHash, so writes
 * and reads must hash the same way. Reads join both tables and fold the one-row-per-scenario
 * result into a single StaDataBean holding a list of scenarios. Writes first try an UPDATE of the
 * user's counters, and only when it does not hit exactly one row do they insert the user and then
 * its scenarios under the generated id. Each public method opens its own connection through
 * getConnection.
 */
package org.cyberix.softwlc.apb.cache.hazelcast.loaders;

import com.hazelcast.map.MapStore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.bean.ScenarioBean;
import org.cyberix.softwlc.apb.bean.StaCountersBean;
import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;

/**
 * Hazelcast calls these MapStore methods itself: the load methods on cache misses, loadAllKeys to
 * preload keys, and the store and delete methods when entries change. getConnection, metricMiss
 * and the bootstrap fields are inherited from SqlLoader.
 */
public class UsersLoader extends SqlLoader<StaKeyBean, StaDataBean> implements MapStore<StaKeyBean, StaDataBean> {

    private static final Logger logger = LogManager.getLogger(UsersLoader.class);

    /**
     * Returns one row per scenario of the matched user, with the user columns repeated on each
     * row. Because it is an inner JOIN, a user with no scenario rows matches nothing.
     */
    private static final String JOIN_SELECT = "SELECT u.current_scenario_id,"
            + "u.traffic_limit_counter,"
            + "u.time_limit_counter,"
            + "u.session_time_counter,\n"
            + "u.create_date,"
            + "u.last_updated,"
            + "u.sim_use,"
            + "u.away,\n"
            + "s.scenario_number,"
            + "s.external_url,"
            + "s.start_session,"
            + "s.permitted_ip,"
            + "s.away_timeout,"
            + "s.session_timeout,\n"
            + "s.time_limit,"
            + "s.traffic_limit,"
            + "s.band_max_up,"
            + "s.band_max_down,"
            + "s.policy_up,"
            + "s.policy_down\n"
            + " FROM users u\n"
            + " JOIN scenarios s\n"
            + " ON u.id=s.pid\n"
            + " WHERE u.user_hash=?\n";

    /**
     * Keyset page: rows after the last seen id, in id order, capped at the given count, carrying
     * only the columns needed to rebuild a StaKeyBean.
     */
    private static final String SELECT_KEYS_QUERY = "SELECT id,"
            + "mac,"
            + "username,"
            + "ssid,"
            + "radius_domain,"
            + "mobility_domain"
            + " FROM users"
            + " WHERE id > ?"
            + " ORDER BY id LIMIT ?";

    /**
     * Removes the users row with the matching hash; the statement names no scenarios rows.
     */
    private static final String DELETE_QUERY = "DELETE FROM users WHERE user_hash=?";

    /**
     * Changes only the counters, sim_use and away; key columns and scenarios rows stay as they
     * are. upsertUserData treats any affected count other than one as no existing user.
     */
    private static final String UPDATE_USER_QUERY = "UPDATE users SET current_scenario_id=?,"
            + "traffic_limit_counter=?,"
            + "time_limit_counter=?,\n"
            + "session_time_counter=?,"
            + "sim_use=?,"
            + "away=?\n"
            + " WHERE user_hash=?\n";

    /**
     * IGNORE makes a rejected row report zero affected rows instead of throwing, and
     * insertUserData then writes no scenarios. fillUserInsertPreparedStatement fills the twelve
     * placeholders in column order, hash last.
     */
    private static final String INSERT_USER_QUERY = "INSERT IGNORE INTO users(mac,"
            + "ssid,"
            + "radius_domain,"
            + "username,"
            + "mobility_domain,"
            + "current_scenario_id,\n"
            + "traffic_limit_counter,"
            + "time_limit_counter,"
            + "session_time_counter,"
            + "sim_use,"
            + "away,"
            + "user_hash)\n"
            + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?)\n";

    /**
     * Thirteen placeholders with pid first; on a duplicate key every column except pid is
     * overwritten, so resending a scenario replaces it instead of failing.
     */
    private static final String INSERT_SCENARIO_QUERY = "INSERT INTO scenarios(pid,"
            + "scenario_number,"
            + "external_url,"
            + "start_session,"
            + "permitted_ip,"
            + "away_timeout,\n"
            + "session_timeout,"
            + "time_limit,"
            + "traffic_limit,"
            + "band_max_up,"
            + "band_max_down,"
            + "policy_up,"
            + "policy_down)\n"
            + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)\n"
            + " ON DUPLICATE KEY UPDATE scenario_number=VALUES(scenario_number),"
            + "external_url=VALUES(external_url),\n"
            + "start_session=VALUES(start_session),"
            + "permitted_ip=VALUES(permitted_ip),"
            + "away_timeout=VALUES(away_timeout),\n"
            + "session_timeout=VALUES(session_timeout),"
            + "time_limit=VALUES(time_limit),"
            + "traffic_limit=VALUES(traffic_limit),\n"
            + "band_max_up=VALUES(band_max_up),"
            + "band_max_down=VALUES(band_max_down),"
            + "policy_up=VALUES(policy_up),\n"
            + "policy_down=VALUES(policy_down)\n";

    /**
     * Ends open after "IN (": loadAll appends one placeholder per key and the closing parenthesis.
     * Key columns are selected too, so each row can be turned back into a StaKeyBean.
     */
    private static final String BATCH_SELECT_TEMPLATE = "SELECT u.mac, u.username, u.mobility_domain, u.ssid, u.radius_domain,\n" +
            "       u.current_scenario_id, u.traffic_limit_counter, u.time_limit_counter,\n" +
            "       u.session_time_counter,u.create_date,u.last_updated, u.sim_use, u.away,\n" +
            "       s.scenario_number, s.external_url, s.start_session, s.permitted_ip,\n" +
            "       s.away_timeout, s.session_timeout, s.time_limit, s.traffic_limit,\n" +
            "       s.band_max_up, s.band_max_down, s.policy_up, s.policy_down\n" +
            " FROM users u\n" +
            " JOIN scenarios s ON u.id = s.pid\n" +
            " WHERE u.user_hash IN (\n";

    /**
     * Cache miss: reads the user and all its scenarios by user_hash. Any failure, including a
     * missing connection, is logged and rethrown, so an error is not taken for an absent user.
     */
    @Override
    public StaDataBean load(StaKeyBean key) {
        // Counted before any database work, so loads that fail are counted too.
        metricMiss();
        try (Connection connection = getConnection()) {
            // Yields null when no row matches, which Hazelcast takes as the key being absent.
            return loadUserData(key, connection);
        } catch (final Exception exception) {
            logger.error("Failed to load user", exception);
            throw new RuntimeException("Failed to load user", exception);
        }
    }

    @Override
    public Map<StaKeyBean, StaDataBean> loadAll(Collection<StaKeyBean> keys) {
        // Keys with no matching rows are left out of the returned map.
        Map<StaKeyBean, StaDataBean> result = new HashMap<>();

        // Keys go in chunks of 500 per IN query. Example: 1,200 keys give the ranges [0,500),
        // [500,1000) and [1000,1200), so three queries with 500, 500 and 200 placeholders.
        final int batchSize = 500;
        List<StaKeyBean> keyList = new ArrayList<>(keys);

        try (Connection connection = getConnection()) {
            for (int from = 0; from < keyList.size(); from += batchSize) {
                int to = Math.min(from + batchSize, keyList.size());
                List<StaKeyBean> batch = new ArrayList<>(to - from);
                for (int i = from; i < to; i++) {
                    batch.add(keyList.get(i));
                }

                // For a chunk of 3 keys this builds "?,?,?", so the SQL ends in IN (?,?,?).
                StringBuilder placeholders = new StringBuilder();
                for (int i = 0; i < batch.size(); i++) {
                    if (i > 0) {
                        placeholders.append(",");
                    }
                    placeholders.append("?");
                }

                String sql = BATCH_SELECT_TEMPLATE + placeholders + ")";
                // Merges the rows of this chunk only. It is copied into result after the chunk's
                // query completes, so a failure partway through a chunk drops that whole chunk.
                Map<StaKeyBean, StaDataBean> localCache = new HashMap<>(batch.size());

                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    int idx = 1;
                    for (StaKeyBean key : batch) {
                        // One miss is counted per requested key, whether it is found or not.
                        metricMiss();
                        // Placeholders are bound from 1 in chunk order; the returned rows are
                        // matched by their key columns, not by this order.
                        ps.setBytes(idx++, buildSessionHash(key));
                    }

                    try (ResultSet rs = ps.executeQuery()) {
                        // One row per scenario; rows of the same user are merged into one StaDataBean
                        while (rs.next()) {
                            MobilityDomainBean mobilityDomain = new MobilityDomainBean(
                                    rs.getString("ssid"),
                                    rs.getString("radius_domain"),
                                    rs.getString("mobility_domain"));
                            // The key is rebuilt from the stored columns instead of taken from the
                            // request, and the result map is keyed by these rebuilt keys.
                            StaKeyBean key = new StaKeyBean(
                                    rs.getString("mac"),
                                    rs.getString("username"),
                                    mobilityDomain);

                            StaDataBean staData = localCache.get(key);
                            // Counters, sim_use, away and the timestamps come from a user's first
                            // row only; later rows just add a scenario.
                            if (staData == null) {
                                StaCountersBean counters = new StaCountersBean(
                                        rs.getInt("current_scenario_id"),
                                        rs.getLong("traffic_limit_counter"),
                                        rs.getInt("time_limit_counter"),
                                        rs.getInt("session_time_counter"));
                                Timestamp createTs = rs.getTimestamp("create_date");
                                Timestamp updateTs = rs.getTimestamp("last_updated");
                                staData = new StaDataBean(
                                        counters,
                                        new ArrayList<>(),
                                        rs.getInt("sim_use"),
                                        rs.getBoolean("away"),
                                        createTs.getTime(),
                                        updateTs.getTime());
                                localCache.put(key, staData);
                            }

                            ScenarioBean scenario = new ScenarioBean(
                                    rs.getInt("scenario_number"),
                                    rs.getString("external_url"),
                                    rs.getBoolean("start_session"),
                                    rs.getString("permitted_ip"),
                                    rs.getInt("away_timeout"),
                                    rs.getInt("session_timeout"),
                                    rs.getInt("time_limit"),
                                    rs.getLong("traffic_limit"),
                                    rs.getInt("band_max_down"),
                                    rs.getInt("band_max_up"),
                                    rs.getString("policy_up"),
                                    rs.getString("policy_down"));
                            // Scenarios are appended in the order rows arrive, and the query has
                            // no ORDER BY.
                            staData.getScenarios().add(scenario);
                        }
                    }
                }

                result.putAll(localCache);
            }
        } catch (Exception e) {
            // The exception is not rethrown; the chunks already merged into result are returned.
            logger.error("Failed to batch load users", e);
        }

        return result;
    }

    @Override
    public Iterable<StaKeyBean> loadAllKeys() {
        logger.info("Start loading all users keys");
        Set<StaKeyBean> result = new HashSet<>();
        // With bootstrap disabled the empty set is returned and no key is preloaded.
        if (bootstrapEnabled) {
            int limit = bootstrapBatchSize;
            // Starting at 0 makes the first page begin at the smallest id above 0.
            long lastId = 0;
            try (Connection connection = getConnection(); PreparedStatement ps = connection.prepareStatement(SELECT_KEYS_QUERY)) {
                boolean moreDataAvailable = true;
                while (moreDataAvailable) {
                    // The same statement is rebound on each page with the last id read, so every
                    // query resumes right after the previous page.
                    ps.setLong(1, lastId);
                    ps.setInt(2, limit);
                    int rowCount = 0;
                    ResultSet resultSet = ps.executeQuery();
                    while (resultSet.next()) {
                        rowCount++;
                        // ORDER BY id makes the last row's id the highest on the page, which then
                        // becomes the next lower bound.
                        lastId = resultSet.getLong("id");
                        String mac = resultSet.getString("mac");
                        String username = resultSet.getString("username");
                        String ssid = resultSet.getString("ssid");
                        String radiusDomain = resultSet.getString("radius_domain");
                        String mobilityDomain = resultSet.getString("mobility_domain");
                        StaKeyBean staKeyBean = new StaKeyBean(mac, username, new MobilityDomainBean(ssid, radiusDomain, mobilityDomain));
                        // Being a set, rows whose key fields repeat collapse into one key.
                        result.add(staKeyBean);
                    }
                    // Only a full page means more rows may follow. Example with limit 1,000 and
                    // 2,500 rows: pages of 1,000, 1,000 and 500, and the short page ends the loop.
                    // With exactly 2,000 rows, a third query returns 0 rows and ends it.
                    moreDataAvailable = rowCount == limit;
                }
            } catch (Exception e) {
                // Keys read before the failure are still returned.
                logger.error("Failed to load keys", e);
            }
        }
        logger.info("Finished loading all users keys");
        return result;
    }

    /**
     * Used by load. Returns null when no row joins; otherwise one bean whose scenario list has one
     * entry per row.
     */
    private StaDataBean loadUserData(StaKeyBean keyBean, Connection connection) throws SQLException {
        StaDataBean staDataBean = null;
        try (final PreparedStatement preparedStatement = connection.prepareStatement(JOIN_SELECT)) {
            preparedStatement.setBytes(1, buildSessionHash(keyBean));
            try (final ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    final int scenarioId = resultSet.getInt("current_scenario_id");
                    final long trafficLimit = resultSet.getLong("traffic_limit_counter");
                    final int timeLimit = resultSet.getInt("time_limit_counter");
                    final int sessionTime = resultSet.getInt("session_time_counter");
                    final Timestamp createTimeStamp = resultSet.getTimestamp("create_date");
                    final Timestamp lastUpdateTimeStamp = resultSet.getTimestamp("last_updated");
                    final int simUse = resultSet.getInt("sim_use");
                    final boolean away = resultSet.getBoolean("away");

                    final int scenarioNumber = resultSet.getInt("scenario_number");
                    final String externalUrl = resultSet.getString("external_url");
                    final boolean startSession = resultSet.getBoolean("start_session");
                    final String permittedIp = resultSet.getString("permitted_ip");
                    final int awayTimeout = resultSet.getInt("away_timeout");
                    final int sessionTimeout = resultSet.getInt("session_timeout");
                    final int scenarioTimeLimit = resultSet.getInt("time_limit");
                    final long scenarioTrafficLimit = resultSet.getLong("traffic_limit");
                    final int bandMaxUp = resultSet.getInt("band_max_up");
                    final int bandMaxDown = resultSet.getInt("band_max_down");
                    final String policyUp = resultSet.getString("policy_up");
                    final String policyDown = resultSet.getString("policy_down");

                    // Only the first row builds the user part, since the user columns repeat on
                    // every row.
                    if (staDataBean == null) {
                        StaCountersBean staCountersBean = new StaCountersBean(scenarioId, trafficLimit, timeLimit, sessionTime);
                        staDataBean = new StaDataBean(staCountersBean, new ArrayList<>(), simUse, away, createTimeStamp.getTime(), lastUpdateTimeStamp.getTime());
                    }

                    ScenarioBean scenarioBean = new ScenarioBean(scenarioNumber, externalUrl, startSession, permittedIp, awayTimeout, sessionTimeout, scenarioTimeLimit, scenarioTrafficLimit, bandMaxDown, bandMaxUp, policyUp, policyDown);
                    // Appends to the list created with the bean, in row order.
                    staDataBean.getScenarios().add(scenarioBean);
                }
            }
        }

        return staDataBean;
    }

    @Override
    public void store(final StaKeyBean key, final StaDataBean value) {
        try (Connection connection = getConnection()) {
            upsertUserData(connection, key, value);
        } catch (Exception e) {
            logger.error("Failed to store user", e);
            throw new RuntimeException("Failed to store user", e);
        }
    }

    @Override
    public void storeAll(final Map<StaKeyBean, StaDataBean> map) {
        try (Connection connection = getConnection()) {
            for (final Map.Entry<StaKeyBean, StaDataBean> entry : map.entrySet()) {
                upsertUserData(connection, entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            logger.error("Failed to store users", e);
            throw new RuntimeException("Failed to store users", e);
        }
    }

    private void upsertUserData(Connection connection, StaKeyBean keyBean, StaDataBean staDataBean) throws SQLException {
        // The UPDATE is matched by hash. When the user already exists, only this path runs and its
        // scenarios rows are not written.
        try (PreparedStatement ps = connection.prepareStatement(UPDATE_USER_QUERY)) {
            final StaCountersBean staCounters = staDataBean.getStaCounters();

            ps.setInt(1, staCounters.getScenarioId());
            ps.setLong(2, staCounters.getTrafficLimit());
            ps.setInt(3, staCounters.getTimeLimit());
            ps.setInt(4, staCounters.getSessionTime());
            ps.setInt(5, staDataBean.getSimultaneousUse());
            ps.setBoolean(6, staDataBean.isAway());
            // Hash goes last to fill the WHERE placeholder.
            ps.setBytes(7, buildSessionHash(keyBean));

            final int affectedRows = ps.executeUpdate();
            // No existing row was updated, so the user is inserted together with its scenarios
            if (affectedRows != 1) {
                insertUserData(connection, keyBean, staDataBean);
            }
        }
    }

    private void insertUserData(Connection connection, StaKeyBean keyBean, StaDataBean staDataBean) throws SQLException {
        // RETURN_GENERATED_KEYS lets the new users.id be read, which becomes the pid of each
        // scenario row.
        try (PreparedStatement ps = connection.prepareStatement(INSERT_USER_QUERY, PreparedStatement.RETURN_GENERATED_KEYS)) {
            fillUserInsertPreparedStatement(ps, keyBean, staDataBean);

            final int affectedRows = ps.executeUpdate();
            // With INSERT IGNORE a skipped row gives 0, so no scenarios are written for it.
            if (affectedRows == 1) {
                final ResultSet generatedKeys = ps.getGeneratedKeys();
                if (generatedKeys.next()) {
                    final long insertedUserId = generatedKeys.getLong(1);
                    // Scenarios are written only after the user row exists, because their pid is
                    // its generated id.
                    storeScenarios(connection, insertedUserId, staDataBean.getScenarios());
                }
            }
        }
    }

    private void storeScenarios(Connection connection, long pid, List<ScenarioBean> scenarioBeans) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(INSERT_SCENARIO_QUERY)) {
            fillScenariosStorePreparedStatementBatch(ps, pid, scenarioBeans);
            // All scenarios go in one batch; an empty list queues no rows.
            ps.executeBatch();
        }
    }

    private void fillScenariosStorePreparedStatementBatch(PreparedStatement ps, long pid, List<ScenarioBean> scenarioBeans) throws SQLException {
        for (ScenarioBean scenarioBean : scenarioBeans) {
            // Null entries are skipped.
            if (scenarioBean != null) {
                ps.setLong(1, pid);
                // getId fills scenario_number, and the loads pass scenario_number as the first
                // ScenarioBean constructor argument.
                ps.setInt(2, scenarioBean.getId());
                ps.setString(3, scenarioBean.getExternalUrl());
                ps.setBoolean(4, scenarioBean.isStartSession());
                ps.setString(5, scenarioBean.getPermittedIp());
                ps.setInt(6, scenarioBean.getAwayTimeout());
                ps.setInt(7, scenarioBean.getSessionTimeout());
                ps.setInt(8, scenarioBean.getTimeLimit());
                ps.setLong(9, scenarioBean.getTrafficLimit());
                ps.setInt(10, scenarioBean.getBandwidthMaxUp());
                ps.setInt(11, scenarioBean.getBandwidthMaxDown());
                ps.setString(12, scenarioBean.getPolicyUp());
                ps.setString(13, scenarioBean.getPolicyDown());
                ps.addBatch();
            }
        }
    }

    private void fillUserInsertPreparedStatement(PreparedStatement ps, StaKeyBean keyBean, StaDataBean staDataBean) throws SQLException {
        // Mac and username keep the case the AP sent, so keys rebuilt from these columns equal the
        // cache keys; only the hash lowercases them.
        ps.setString(1, keyBean.getStaMac());
        ps.setString(2, keyBean.getMobilityDomain().getSsid());
        ps.setString(3, keyBean.getMobilityDomain().getRadiusDomain());
        ps.setString(4, keyBean.getUserName());
        ps.setString(5, keyBean.getMobilityDomain().getMobilityDomain());
        // Placeholders follow INSERT_USER_QUERY's column list: key fields 1 to 5, counters 6 to 9,
        // sim_use 10 and away 11.
        ps.setInt(6, staDataBean.getStaCounters().getScenarioId());
        ps.setLong(7, staDataBean.getStaCounters().getTrafficLimit());
        ps.setInt(8, staDataBean.getStaCounters().getTimeLimit());
        ps.setInt(9, staDataBean.getStaCounters().getSessionTime());
        ps.setInt(10, staDataBean.getSimultaneousUse());
        ps.setBoolean(11, staDataBean.isAway());
        // Stored hash is built from the same key fields that every later lookup hashes.
        ps.setBytes(12, buildSessionHash(keyBean));
    }

    @Override
    public void delete(StaKeyBean key) {
        try (final Connection connection = getConnection()) {
            deleteUser(connection, key);
        } catch (Exception e) {
            logger.error("Failed to delete user", e);
            throw new RuntimeException("Failed to delete user", e);
        }
    }

    @Override
    public void deleteAll(final Collection<StaKeyBean> keys) {
        // All deletes share one transaction: autocommit is switched off, the chunks are flushed,
        // and a single commit applies them together.
        try (final Connection connection = getConnection(); final PreparedStatement ps = connection.prepareStatement(DELETE_QUERY)) {
            try {
                int chunkSize = 500;
                int batchSize = 0;
                connection.setAutoCommit(false);
                for (final StaKeyBean staKeyBean : keys) {
                    batchSize++;
                    ps.setBytes(1, buildSessionHash(staKeyBean));
                    ps.addBatch();
                    // Flushes every 500 queued deletes. Example: 1,200 keys flush at 500 and
                    // 1,000, and the final executeBatch sends the last 200.
                    if (batchSize % chunkSize == 0) {
                        ps.executeBatch();
                    }
                }
                ps.executeBatch();
                connection.commit();
            } catch (final Exception e) {
                logger.error("Failed to delete users. Rollback", e);
                // Rolls back every chunk, including those already flushed, then rethrows to the
                // outer handler.
                connection.rollback();
                throw e;
            } finally {
                // Restores autocommit before try-with-resources closes the connection, whether the
                // commit or the rollback ran.
                connection.setAutoCommit(true);
            }
        } catch (final Exception e) {
            logger.error("Failed to delete all users", e);
            throw new RuntimeException("Failed to delete all users", e);
        }
    }

    private void deleteUser(Connection connection, StaKeyBean staKeyBean) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(DELETE_QUERY)) {
            ps.setBytes(1, buildSessionHash(staKeyBean));
            // The affected row count is not checked.
            ps.executeUpdate();
        }
    }

    // MD5 of the key fields, used as the user_hash lookup column
    private byte[] buildSessionHash(StaKeyBean key) {
        try {
            // Only mac and username are lowercased, so "AA:BB:CC:DD:EE:FF" and "aa:bb:cc:dd:ee:ff"
            // hash alike, while ssid, radius domain and mobility domain stay case-sensitive.
            String mac = key.getStaMac().toLowerCase();
            String username = key.getUserName().toLowerCase();
            // Fields are joined with "|" in the order mac, username, mobility domain, ssid, radius
            // domain. Changing the order or the separator changes every hash, so existing rows
            // would no longer match.
            String valueForHash = mac + "|" + username + "|" + key.getMobilityDomain().getMobilityDomain() + "|" + key
                    .getMobilityDomain().getSsid() + "|" + key.getMobilityDomain().getRadiusDomain();
            // A fresh MessageDigest per call, since instances hold state and are not thread-safe;
            // MD5 yields 16 bytes.
            MessageDigest md = MessageDigest.getInstance("MD5");
            return md.digest(valueForHash.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure, including a null key field, becomes an unchecked exception for the
            // calling method to handle.
            throw new RuntimeException("Failed to build session hash", e);
        }
    }

}
