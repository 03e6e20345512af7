/*
 * Periodically purges users whose rows in the users table are older than a configured number of
 * days. Each run reads up to 10000 of the oldest such rows. It builds station, account and
 * mobility-domain keys from them. It then drops those entries from the Hazelcast users map and its
 * two index maps. Any failure is logged and kept inside run.
 */
package org.cyberix.softwlc.apb.job;

import com.hazelcast.map.IMap;

import java.util.HashSet;
import java.util.Set;

import org.cyberix.softwlc.apb.bean.AccountKey;
import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class CleanUsersTableJob implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(CleanUsersTableJob.class);

    private final JdbcTemplate jdbcTemplate;
    private final String selectUsersQuery;
    private final IMap<StaKeyBean, StaDataBean> usersMap;
    private final IMap<MobilityDomainBean, Set<StaKeyBean>> mobilityIndex;
    private final IMap<AccountKey, Set<StaKeyBean>> accountIndex;

    public CleanUsersTableJob(JdbcTemplate jdbcTemplate, int daysToStore,
                              IMap<StaKeyBean, StaDataBean> usersMap,
                              IMap<MobilityDomainBean, Set<StaKeyBean>> mobilityIndex,
                              IMap<AccountKey, Set<StaKeyBean>> accountIndex) {
        this.jdbcTemplate = jdbcTemplate;

        this.usersMap = usersMap;
        this.mobilityIndex = mobilityIndex;
        this.accountIndex = accountIndex;

        // daysToStore is an int formatted with %d, so only a number goes into the SQL. For
        // example, 30 gives INTERVAL 30 DAY. The LIMIT caps one run at 10000 rows, and ORDER BY
        // makes the oldest rows go first.
        this.selectUsersQuery = """
                SELECT username, mac, ssid, radius_domain, mobility_domain FROM users
                 WHERE last_updated < DATE_SUB(NOW(), INTERVAL %d DAY) ORDER BY last_updated LIMIT 10000
                """.formatted(daysToStore);
    }

    @Override
    public void run() {
        logger.info("Clean task started");
        long startTime = System.currentTimeMillis();
        try {
            // Sets remove duplicates: many stations can share one account or mobility domain, and
            // each such key is evicted only once.
            Set<StaKeyBean> toRemoveKeys = new HashSet<>();
            Set<MobilityDomainBean> toRemoveMobility = new HashSet<>();
            Set<AccountKey> toRemoveAccounts = new HashSet<>();

            // The callback runs once per row and fills the three sets. Nothing is removed until
            // the query finishes.
            jdbcTemplate.query(selectUsersQuery, rs -> {
                String username = rs.getString(1);
                String mac = rs.getString(2);
                String ssid = rs.getString(3);
                String radiusDomain = rs.getString(4);
                String mobilityDomain = rs.getString(5);

                MobilityDomainBean mobilityDomainBean = new MobilityDomainBean(ssid, radiusDomain, mobilityDomain);
                StaKeyBean staKeyBean = new StaKeyBean(mac, username, mobilityDomainBean);

                toRemoveKeys.add(staKeyBean);
                toRemoveAccounts.add(staKeyBean.getAccountKey());
                toRemoveMobility.add(mobilityDomainBean);
            });

            // evict removes the in-memory entry without going through the map's store. delete
            // removes the entry and also goes to the store, if one is configured.
            toRemoveKeys.forEach(usersMap::evict);
            toRemoveKeys.forEach(usersMap::delete);

            // The index maps are only evicted, not deleted. For keys that still exist, the next
            // access can reload them from the store.
            toRemoveAccounts.forEach(accountIndex::evict);
            toRemoveMobility.forEach(mobilityIndex::evict);

            long finishTime = System.currentTimeMillis();
            long workTime = finishTime - startTime;
            logger.info("Deleted {} expired users in {} ms", toRemoveKeys.size(), workTime);
        } catch (Exception e) {
            logger.error("Failed to periodically clean tables", e);
        }
    }
}
