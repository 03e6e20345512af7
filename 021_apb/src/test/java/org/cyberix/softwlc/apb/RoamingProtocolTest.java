/*
 * Exercises the roaming protocol with several test APs on node 1. An AP's commands reach the other
 * APs subscribed to the same mobility domain as notify messages. The outcome is checked both on
 * those APs and in node 1's cache, read through the in-process ApplicationContext. Each test uses
 * its own mobility domain and MACs, so tests don't see each other's notifications even though the
 * node and database are shared.
 */
package org.cyberix.softwlc.apb;

import static org.cyberix.softwlc.apb.ApClient.request;
import static org.cyberix.softwlc.apb.ApClient.subscribed;
import static org.cyberix.softwlc.apb.ApClient.user;
import static org.cyberix.softwlc.apb.ApbFixture.eventually;
import static org.cyberix.softwlc.apb.ApbFixture.httpPort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.cyberix.mercury.enums.UserAttributeType;
import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.cache.CacheFacade;
import org.cyberix.softwlc.apb.service.ApplicationContext;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The WebSocket roaming protocol at /apb/broadcast, between test access points on one node.
 */
@ExtendWith(ApbFixture.class)
class RoamingProtocolTest {

    /**
     * ssid Guest and radius domain hotel.root match the users the tests send, so the key equals
     * the one the node caches.
     */
    private static StaKeyBean key(String mac, String userName, String mobilityDomain) {
        return new StaKeyBean(mac, userName, new MobilityDomainBean("Guest", "hotel.root", mobilityDomain));
    }

    private static CacheFacade cache() {
        return ApplicationContext.getInstance().getCache();
    }

    /**
     * getKeysByMobilityDomain can return null for a domain with no keys yet, which counts as not
     * indexed.
     */
    private static boolean inMobilityIndex(StaKeyBean key) {
        Set<StaKeyBean> keys = cache().getKeysByMobilityDomain(key.getMobilityDomain());
        return keys != null && keys.contains(key);
    }

    @Test
    void addUpdateDeleteReachTheOtherApsOfTheDomain() throws Exception {
        try (ApClient ap1 = subscribed(httpPort, "ap:01", "md-roam");
             ApClient ap2 = subscribed(httpPort, "ap:02", "md-roam");
             ApClient other = subscribed(httpPort, "ap:03", "md-other")) {
            ap1.send(request("add-request", user("11:11:11:11:11:01", "guest", "md-roam", 1, 2)));
            JSONObject added = ap2.await("add-notify").getJSONArray("user").getJSONObject(0);
            assertEquals("11:11:11:11:11:01", added.getString("sta-mac"));
            // The added user arrives with a one-element scenario array for its current scenario.
            assertEquals(1, added.getJSONArray("scenario").length());

            // a new AP of the domain gets the cached users in its subscribe response; the users it
            // reports itself are announced to the others only
            try (ApClient late = new ApClient(httpPort)) {
                // The late AP reports its own user while subscribing; the response lists the users
                // already cached for md-roam, here "guest".
                JSONObject response = late.subscribe("ap:04", "md-roam", user("11:11:11:11:11:09", "late", "md-roam", 1, 2));
                assertEquals("success", response.getString("status"));
                assertEquals("guest", response.getJSONArray("user").getJSONObject(0).getString("user-name"));
                assertEquals("11:11:11:11:11:09", ap2.await("add-notify").getJSONArray("user").getJSONObject(0).getString("sta-mac"));
                // The late AP's own user goes to ap2 only, so the late AP must receive no
                // add-notify within 300 ms.
                late.assertNothing("add-notify", 300);
            }

            // a scenario change is pushed to mercury
            ap1.send(request("update-request", user("11:11:11:11:11:01", "guest", "md-roam", 2, 2)).put("action", "roam"));
            JSONObject updated = ap2.await("update-notify");
            assertEquals("roam", updated.getString("action"));
            assertEquals(2, updated.getJSONArray("user").getJSONObject(0).getInt("cur-scenario-id"));
            // The scenario change reaches mercury as a REPLY attribute Cyberix-User-State whose
            // value is the new scenario id, "2".
            eventually(() -> ApbFixture.mercury.findUser("guest", "hotel.root").getAttributesByType(UserAttributeType.REPLY)
                    .stream().anyMatch(a -> a.getName().equals("Cyberix-User-State") && a.getValue().equals("2")));

            ap1.send(request("del-request", user("11:11:11:11:11:01", "guest", "md-roam", 2, 2)).put("reason", "forced"));
            assertEquals("11:11:11:11:11:01", ap2.await("del-notify").getJSONArray("user").getJSONObject(0).getString("sta-mac"));
            // After the forced delete the key is gone from the cache, and the AP in md-other has
            // received no add-notify from this test.
            assertNull(cache().get(key("11:11:11:11:11:01", "guest", "md-roam")));
            other.assertNothing("add-notify", 300);
        }
    }

    @Test
    void macAuthSucceedsOnlyForAKnownMac() throws Exception {
        try (ApClient ap1 = subscribed(httpPort, "ap:11", "md-mac");
             ApClient ap2 = subscribed(httpPort, "ap:12", "md-mac")) {
            ap1.send(request("add-request", user("22:22:22:22:22:01", "macuser", "md-mac", 1, 2)));
            ap2.await("add-notify");
            // The test waits until the key is in the mobility-domain index before sending
            // mac-auth, whose lookup is by MAC within the domain.
            eventually(() -> inMobilityIndex(key("22:22:22:22:22:01", "macuser", "md-mac")));

            // The request carries no user name, so only the MAC and the domain can identify the
            // user.
            ap2.send(request("mac-auth-request", user("22:22:22:22:22:01", null, "md-mac", 1, 0)));
            JSONObject success = ap2.await("mac-auth-response");
            assertEquals("success", success.getString("status"));
            assertEquals("macuser", success.getJSONArray("user").getJSONObject(0).getString("user-name"));
            // A successful mac-auth returns the cached user name and is also announced to ap1 as
            // add-notify.
            assertEquals("22:22:22:22:22:01", ap1.await("add-notify").getJSONArray("user").getJSONObject(0).getString("sta-mac"));

            // A MAC that was never added gets status failed.
            ap2.send(request("mac-auth-request", user("22:22:22:22:22:99", null, "md-mac", 1, 0)));
            assertEquals("failed", ap2.await("mac-auth-response").getString("status"));
        }
    }

    @Test
    void simultaneousUseEvictsTheOldestSessionOfTheAccount() throws Exception {
        try (ApClient ap1 = subscribed(httpPort, "ap:21", "md-sim");
             ApClient ap2 = subscribed(httpPort, "ap:22", "md-sim")) {
            StaKeyBean first = key("33:33:33:33:33:01", "simuser", "md-sim");
            // The fifth user argument, 1, sets simultaneous use to one session per account.
            ap1.send(request("add-request", user(first.getStaMac(), "simuser", "md-sim", 1, 1)));
            ap2.await("add-notify");
            // The test waits until the first key is indexed under its account, so the next add
            // sees it as the account's existing session.
            eventually(() -> cache().getKeysByAccounts(Set.of(first)).getOrDefault(first.getAccountKey(), Set.of()).contains(first));

            ap1.send(request("add-request", user("33:33:33:33:33:02", "simuser", "md-sim", 1, 1)));
            // The second MAC of the same account evicts the first; both APs, including the sender
            // ap1, receive del-notify for the first MAC.
            assertEquals(first.getStaMac(), ap2.await("del-notify").getJSONArray("user").getJSONObject(0).getString("sta-mac"));
            assertEquals(first.getStaMac(), ap1.await("del-notify").getJSONArray("user").getJSONObject(0).getString("sta-mac"));
            assertNull(cache().get(first));
            assertTrue(cache().get(key("33:33:33:33:33:02", "simuser", "md-sim")) != null);
        }
    }

    @Test
    void sameMacOfAnotherAccountIsReplaced() throws Exception {
        try (ApClient ap1 = subscribed(httpPort, "ap:31", "md-dup");
             ApClient ap2 = subscribed(httpPort, "ap:32", "md-dup")) {
            ap1.send(request("add-request", user("44:44:44:44:44:01", "olduser", "md-dup", 1, 2)));
            ap2.await("add-notify");
            eventually(() -> inMobilityIndex(key("44:44:44:44:44:01", "olduser", "md-dup")));

            // The same MAC is now added under a different user name; the old user's entry is
            // removed and announced as del-notify.
            ap1.send(request("add-request", user("44:44:44:44:44:01", "newuser", "md-dup", 1, 2)));
            assertEquals("olduser", ap2.await("del-notify").getJSONArray("user").getJSONObject(0).getString("user-name"));
            assertNull(cache().get(key("44:44:44:44:44:01", "olduser", "md-dup")));
        }
    }

    @Test
    void commandsBeforeSubscribeAndUndecodableRequestsAreRefused() throws Exception {
        try (ApClient listener = subscribed(httpPort, "ap:41", "md-refuse");
             ApClient unsubscribed = new ApClient(httpPort)) {
            // An add from a client that never subscribed is ignored, so the listener sees no
            // add-notify within 500 ms.
            unsubscribed.send(request("add-request", user("55:55:55:55:55:01", "refused", "md-refuse", 1, 2)));
            listener.assertNothing("add-notify", 500);

            JSONObject noCounters = user("55:55:55:55:55:02", "broken", "md-refuse", 1, 2);
            // Without cur-scenario-id the request cannot be decoded. The sender gets add-response
            // with status failed and service cportald, and the refused user is never cached.
            noCounters.remove("cur-scenario-id");
            listener.send(request("add-request", noCounters));
            JSONObject failed = listener.await("add-response");
            assertEquals("failed", failed.getString("status"));
            assertEquals("cportald", failed.getString("service"));
            assertNull(cache().get(key("55:55:55:55:55:01", "refused", "md-refuse")));
        }
    }
}
