/*
 * Checks the scheduled jobs and the write-behind to the users table against the live node 1. Each
 * check polls through eventually, because jobs and store writes run on their own periods. Results
 * are read either through SQL via ApbFixture.count or through the in-process cache. The seeded row
 * inserted before startup shows that users are loaded at start.
 */
package org.cyberix.softwlc.apb;

import static org.cyberix.softwlc.apb.ApClient.request;
import static org.cyberix.softwlc.apb.ApClient.subscribed;
import static org.cyberix.softwlc.apb.ApClient.user;
import static org.cyberix.softwlc.apb.ApbFixture.count;
import static org.cyberix.softwlc.apb.ApbFixture.eventually;
import static org.cyberix.softwlc.apb.ApbFixture.httpPort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.concurrent.TimeUnit;

import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.service.ApplicationContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The scheduled jobs (PingJob, CleanUsersTableJob) and the users map store, with the test config's
 * short periods (subscribe idle 2 s, message idle 3 s, ping idle 1 s; cleaning every second).
 */
@ExtendWith(ApbFixture.class)
class JobsTest {

    /**
     * Wraps count so it fits a BooleanSupplier; a failed query is rethrown unchecked and ends the
     * wait.
     */
    private static boolean sql(String query, long expected) {
        try {
            return count(query) == expected;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the key set of the cache that node 1 holds in this JVM.
     */
    private static boolean inCache(StaKeyBean key) {
        return ApplicationContext.getInstance().getCache().keySet().contains(key);
    }

    @Test
    void pingJobClosesUnsubscribedSessionsAndKeepsAnsweringOnes() throws Exception {
        try (ApClient idle = new ApClient(httpPort); ApClient subscribed = subscribed(httpPort, "ap:ping", "md-ping")) {
            // The idle client never subscribes, so it must be closed with code 1013; the wait of
            // up to 10 seconds allows for the 2 s subscribe idle limit.
            assertEquals(1013, idle.closeCode.get(10, TimeUnit.SECONDS));
            // Four seconds is past the 3 s message idle limit, so the subscribed session stays
            // open only because pings keep being answered.
            Thread.sleep(4000);
            assertFalse(subscribed.closeCode.isDone(), "a session answering pings stays open");
        }
    }

    @Test
    void storesUsersBehindAndLoadedThemAtStart() throws Exception {
        // Matches the row that ApbFixture.start inserted before node 1 started.
        StaKeyBean seeded = new StaKeyBean("aa:00:00:00:00:01", "seeded", new MobilityDomainBean("Guest", "hotel.root", "md-seed"));
        eventually(() -> inCache(seeded));
        // The value 2 is the sim_use stored in the seed row, which shows the cached entry was
        // built from the table.
        assertEquals(2, ApplicationContext.getInstance().getCache().get(seeded).getSimultaneousUse());

        try (ApClient ap = subscribed(httpPort, "ap:store", "md-store")) {
            ap.send(request("add-request", user("88:88:88:88:88:01", "Stored", "md-store", 1, 3)));
            // BINARY makes the username comparison case-sensitive, so 'Stored' must be written
            // with its case kept. The user was added with scenario 1 and sim_use 3, which the
            // query checks in the row and in its joined scenario.
            eventually(() -> sql("SELECT COUNT(*) FROM users u JOIN scenarios s ON s.pid = u.id WHERE BINARY u.username = 'Stored'"
                    + " AND u.mac = '88:88:88:88:88:01' AND u.sim_use = 3 AND s.scenario_number = 1", 1));
        }
    }

    @Test
    void cleanJobRemovesUsersNotUpdatedForDays() throws Exception {
        StaKeyBean key = new StaKeyBean("99:99:99:99:99:01", "expired", new MobilityDomainBean("Guest", "hotel.root", "md-clean"));
        try (ApClient ap = subscribed(httpPort, "ap:clean", "md-clean")) {
            ap.send(request("add-request", user(key.getStaMac(), key.getUserName(), "md-clean", 1, 2)));
            eventually(() -> sql("SELECT COUNT(*) FROM users WHERE username = 'expired'", 1));
            StaDataBean cached = ApplicationContext.getInstance().getCache().get(key);
            assertNotNull(cached);

            // Two days back is past usersExpiredPeriodDays = 1, so a following clean run must
            // delete the row, and the check also requires the key to leave the cache.
            ApbFixture.sql("UPDATE users SET last_updated = NOW() - INTERVAL 2 DAY WHERE username = 'expired'");
            eventually(() -> sql("SELECT COUNT(*) FROM users WHERE username = 'expired'", 0) && !inCache(key));
        }
    }
}
