/*
 * Drives node 1's HTTP API with java.net.http and checks the effects through both the API and
 * subscribed test APs. Reads go through json, which asserts 200. Management calls go through post,
 * which returns the raw response so each test can assert the 302, 400 or 404 it expects. Several
 * tests read the node's ApplicationContext directly, which works only because node 1 runs in this
 * JVM. Tests that rewrite the hosts file restore it in finally, so later classes see the initial
 * host again.
 */
package org.cyberix.softwlc.apb;

import static org.cyberix.softwlc.apb.ApClient.request;
import static org.cyberix.softwlc.apb.ApClient.subscribed;
import static org.cyberix.softwlc.apb.ApClient.user;
import static org.cyberix.softwlc.apb.ApbFixture.get;
import static org.cyberix.softwlc.apb.ApbFixture.httpPort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.cyberix.softwlc.apb.service.ApplicationContext;
import org.cyberix.softwlc.apb.service.ServiceSession;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The monitoring and management HTTP API under /apb/api and the pages it redirects to.
 */
@ExtendWith(ApbFixture.class)
class HttpApiTest {

    /**
     * The form is sent exactly as given, so callers must encode it themselves; repeated keys such
     * as new-mac pass through unchanged.
     */
    private static HttpResponse<String> post(String path, String form) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + "/apb/api" + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The response body serves as the failure message, so a non-200 reply shows what the server
     * returned.
     */
    private static JSONObject json(String path) throws Exception {
        HttpResponse<String> response = get(httpPort, "/api" + path);
        assertEquals(200, response.statusCode(), response::body);
        return new JSONObject(response.body());
    }

    /**
     * BooleanSupplier cannot throw checked exceptions, so a failed request is rethrown unchecked.
     * That ends the wait at once instead of retrying.
     */
    private static void awaitOneUser(String query) throws InterruptedException {
        ApbFixture.eventually(() -> {
            try {
                return json(query).getInt("users-total") == 1;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void listsApsUsersMetricsAndCluster() throws Exception {
        try (ApClient ap = subscribed(httpPort, "ap:list", "md-api")) {
            // The fourth user argument, 3, is the scenario the next query filters on; the query
            // with cur-scenario-id=4 below must therefore match nobody.
            ap.send(request("add-request", user("66:66:66:66:66:01", "apiuser", "md-api", 3, 2)));
            awaitOneUser("/users?user-name=apiuser&cur-scenario-id=3");
            JSONObject aps = json("/ap-list?ap-mac=ap:list&mobility-domain=md-api");
            assertEquals(1, aps.getInt("ap-total"));
            assertEquals("md-api", aps.getJSONArray("ap-list").getJSONObject(0).getJSONArray("ssid-list")
                    .getJSONObject(0).getString("mobility-domain"));
            assertEquals(0, json("/users?user-name=apiuser&cur-scenario-id=4").getInt("users-total"));

            // The index page lists the endpoint paths, so the presence of /sessions/close shows it
            // is served.
            assertTrue(get(httpPort, "/api/").body().contains("/sessions/close"));
            String metrics = get(httpPort, "/api/metrics").body();
            // The add command sent above is what makes an add-type counter appear in the metrics.
            assertTrue(metrics.contains("command_seconds_count{application=\"APB\",type=\"add\""), metrics);
            assertTrue(metrics.contains("com_hazelcast_"), "Hazelcast JMX metrics");
            JSONObject cluster = json("/cluster");
            assertTrue(cluster.getBoolean("enabled"));
            // Only a lower bound is checked, because ClusterTest may already have started node 2
            // in the same run.
            assertTrue(cluster.getInt("clusterSize") >= 1);
        }
    }

    @Test
    void reloadsPermittedHostsFromTheFile() throws Exception {
        try (ApClient ap = new ApClient(httpPort)) {
            // The subscribe response carries the permitted hosts for md-hosts as read from the
            // hosts file at that moment.
            JSONObject subscribed = ap.subscribe("ap:hosts", "md-hosts");
            assertEquals("192.0.2.10", subscribed.getJSONArray("permitted-ip-list").getJSONObject(0).getString("permitted-ip"));
            ApbFixture.writeHosts("192.0.2.20");
            // The reload endpoint answers 202, and the hosts listing then shows the rewritten
            // address.
            assertEquals(202, get(httpPort, "/api/hosts/reload").statusCode());
            assertTrue(get(httpPort, "/api/hosts").body().contains("192.0.2.20"));
        } finally {
            ApbFixture.writeHosts("192.0.2.10");
        }
    }

    @Test
    void reloadsHostsPastAnEntryWithoutHosts() throws Exception {
        try {
            // The first entry has no permitted-ip-list; the test asserts that reloading still
            // picks up the host from the second entry.
            Files.writeString(ApbFixture.hostsFile, """
                    [{"mobility-domain-list": [{"ssid": "Guest", "radius-domain": "hotel.root", "mobility-domain": "md-none"}]},
                     {"permitted-ip-list": ["192.0.2.30"],
                      "mobility-domain-list": [{"ssid": "Guest", "radius-domain": "hotel.root", "mobility-domain": "md-hosts"}]}]
                    """);
            get(httpPort, "/api/hosts/reload");
            assertTrue(get(httpPort, "/api/hosts").body().contains("192.0.2.30"));
        } finally {
            // Restores the initial file and reloads it, so the node's hosts match the file again
            // for later tests.
            ApbFixture.writeHosts("192.0.2.10");
            get(httpPort, "/api/hosts/reload");
        }
    }

    @Test
    void copiesUserWhenANewMacIsGivenTwice() throws Exception {
        try (ApClient ap = subscribed(httpPort, "ap:copy", "md-copy")) {
            ap.send(request("add-request", user("77:77:77:77:77:11", "copieduser", "md-copy", 1, 2)));
            awaitOneUser("/users?user-name=copieduser");
            // The same new-mac given twice in one form must still end in a 302 redirect.
            assertEquals(302, post("/manage/copy-user", "ssid=Guest&radius-domain=hotel.root&mobility-domain=md-copy"
                    + "&user-name=copieduser&sta-mac=77:77:77:77:77:11&new-mac=77:77:77:77:77:12&new-mac=77:77:77:77:77:12").statusCode());
        }
    }

    @Test
    void managesUsersAndSessions() throws Exception {
        try (ApClient ap1 = subscribed(httpPort, "ap:m1", "md-manage");
             ApClient ap2 = subscribed(httpPort, "ap:m2", "md-manage")) {
            // ap2 waits for add-notify so the user is known to the node before the management
            // calls act on it.
            ap1.send(request("add-request", user("77:77:77:77:77:01", "manageduser", "md-manage", 1, 2)));
            ap2.await("add-notify");
            String station = "ssid=Guest&radius-domain=hotel.root&mobility-domain=md-manage&user-name=manageduser";

            // Copying a user to new-mac is announced to the domain's APs as add-notify carrying
            // the new sta-mac, and the users page then lists it.
            HttpResponse<String> copied = post("/manage/copy-user", station + "&sta-mac=77:77:77:77:77:01&new-mac=77:77:77:77:77:02");
            assertEquals(302, copied.statusCode());
            assertEquals("77:77:77:77:77:02", ap2.await("add-notify").getJSONArray("user").getJSONObject(0).getString("sta-mac"));
            assertTrue(get(httpPort, "/users.jsp").body().contains("77:77:77:77:77:02"));
            // A request with a sta-mac that was never added and a new-mac that is not a MAC is
            // answered with 400.
            assertEquals(400, post("/manage/copy-user", station + "&sta-mac=77:77:77:77:77:99&new-mac=x").statusCode());

            // Removing the original user is announced as del-notify, here received by ap1.
            assertEquals(302, post("/manage/remove-user", station + "&sta-mac=77:77:77:77:77:01").statusCode());
            assertEquals("77:77:77:77:77:01", ap1.await("del-notify").getJSONArray("user").getJSONObject(0).getString("sta-mac"));

            // The session id exists only inside the node, so it is looked up through the
            // in-process ApplicationContext by the AP MAC that ap1 subscribed with.
            String sessionId = ApplicationContext.getInstance().getSessions().values().stream()
                    .filter(s -> "ap:m1".equals(s.getApMac())).map(ServiceSession::getId).findFirst().orElseThrow();
            assertTrue(get(httpPort, "/ap.jsp").body().contains(sessionId));
            assertEquals(302, post("/manage/close-session", "sessionId=" + sessionId).statusCode());
            // Closing the session ends ap1's WebSocket with 1000, the standard normal-closure
            // code.
            assertEquals(1000, ap1.closeCode.get(10, TimeUnit.SECONDS));
            // An unknown session id gets 404.
            assertEquals(404, post("/manage/close-session", "sessionId=none").statusCode());

            // The GET endpoint closes the sessions that remain, so ap2 is closed with 1000 as
            // well.
            assertEquals("success", json("/sessions/close").getString("status"));
            assertEquals(1000, ap2.closeCode.get(10, TimeUnit.SECONDS));
        }
    }
}
