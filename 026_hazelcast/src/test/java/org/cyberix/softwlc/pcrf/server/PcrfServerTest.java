/*
 * Brings up the whole PCRF once per test class against a local MySQL and checks it from outside
 * through HTTP, RADIUS and the FreeRADIUS REST endpoints. start recreates and seeds the databases,
 * starts the NBI, writes a config with free ports into /etc/cyberix-pcrf after moving any existing
 * directory aside, builds PcrfServer, and polls the metrics page until the server is up. stop
 * shuts everything down, drops the databases and restores the directory. The tests share one
 * running server and its data, so rows inserted by one test stay visible to the others. The static
 * fields and helpers are package-visible so another test class can reuse them.
 */
package org.cyberix.softwlc.pcrf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hazelcast.core.Hazelcast;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.radius.client.impl.RadiusClientAsync;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.jradius.dictionary.Attr_SessionTimeout;
import net.jradius.dictionary.Attr_UserName;
import net.jradius.dictionary.Attr_UserPassword;
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixDomain;
import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessReject;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.PacketFactory;
import net.jradius.packet.RadiusFormat;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusRequest;
import net.jradius.packet.RadiusResponse;
import net.jradius.packet.StatusServer;
import net.jradius.util.RadiusUtils;

import org.apache.logging.log4j.LogManager;
import org.cyberix.radius.nbi.NbiServer;
import org.cyberix.softwlc.pcrf.client.api.RadiusApi;
import org.cyberix.softwlc.pcrf.client.api.ServiceApi;
import org.cyberix.softwlc.pcrf.client.api.ShaperApi;
import org.cyberix.softwlc.pcrf.client.errors.PcrfReplyValidator;
import org.cyberix.softwlc.pcrf.client.model.SubnetKey;
import org.cyberix.softwlc.pcrf.client.model.SubnetKeyRequest;
import org.cyberix.softwlc.pcrf.client.tools.ApiClient;
import org.cyberix.softwlc.pcrf.common.utils.UserSessionStorageTools;
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey;
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue;
import org.cyberix.softwlc.pcrf.vertx.periodictariffs.CheckCronUsersApVerticle;
import org.cyberix.softwlc.pcrf.vertx.periodictariffs.radiusnbi.RadiusNbiVerticle;
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.AccountLoggonHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the PCRF as its main does, on the databases pcrf_test (Flyway) and pcrf_test_radius,
 * _cyberix_ems, _wireless, _ott (the shared DDL of db/) with the example config on free loopback ports, and drives its REST API and
 * RADIUS Access port. user-auth is proxied to a FreeRADIUS stand-in that accepts everybody but a wrong password. The NBI, which the PCRF needs at
 * start, runs in-process first on the same databases (and _logs, _cyberix_auth_service), as README starts it.
 */
class PcrfServerTest {
    /**
     * Every connection goes to this server as root with an empty password; database names are
     * appended to this URL.
     */
    static final String ROOT = "jdbc:mysql://127.0.0.1:3306/";
    /** The database name prefix, and config entries put over the example config (PcrfVerticlesTest sets both). */
    static String DB = "pcrf_test";
    /**
     * Merged into the generated config last with deep merge, so its entries override both the
     * example values and the computed ports and databases.
     */
    static JsonObject extra = new JsonObject();
    /** The Mongo of the NBI's PCRF collections, none when null (PcrfVerticlesTest sets it). */
    static String nbiMongo;
    /**
     * The config, Hazelcast and log4j files are written here before the server is built. An
     * existing directory is first moved to BACKUP and is restored in stop.
     */
    private static final Path ETC = Path.of("/etc/cyberix-pcrf");
    private static final Path BACKUP = Path.of("/etc/cyberix-pcrf.test-backup");
    static final String SECRET = "s3cret";
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /** pcrf_test (Flyway) and one database per shared DDL file of db/. */
    private static final List<String> DATABASES = List.of("", "_radius", "_cyberix_ems", "_wireless", "_ott", "_logs",
            "_cyberix_auth_service");

    /**
     * These ports are chosen in start and are package-visible so other test classes reach the same
     * server.
     */
    static int web;
    static int auth;
    static int acct;
    private static int aaaRest;
    static Vertx vertx;
    static RadiusClientAsync nas;
    static NbiServer nbi;

    @BeforeAll
    static void start() throws Exception {
        // Each database is dropped and created empty. Every suffix except the empty one then gets
        // its DDL; for example, "_radius" reads ../db/radius.sql.
        for (String name : DATABASES) {
            sql(ROOT, "DROP DATABASE IF EXISTS " + DB + name, "CREATE DATABASE " + DB + name);
            if (!name.isEmpty()) {
                // SQL line comments are blanked with a multiline regex and the rest is split at
                // each ';'. sql() skips the blank pieces, such as the text after the final ';'.
                sql(ROOT + DB + name, Files.readString(Path.of("../db/" + name.substring(1) + ".sql"))
                        .replaceAll("(?m)^--.*$", "").split(";"));
            }
        }
        sql(ROOT + DB + "_radius",
                "INSERT INTO nas(nasname, secret) VALUES('127.0.0.1', '" + SECRET + "')",
                "INSERT INTO service(username, domain, attribute, op, value) VALUES('WELCOME', '', 'Session-Timeout', '=', '600')");
        sql(ROOT + DB + "_cyberix_ems", "INSERT INTO DOMAINS(parentId, name, fullName) VALUES(0, 'root', 'root')");
        // The pcrf/nbi credentials and the root domain here match the radius.nbi username and
        // password written into the config below.
        sql(ROOT + DB + "_cyberix_auth_service", "INSERT INTO radcheck(username, attribute, op, value) VALUES('pcrf', 'Cleartext-Password', ':=', 'nbi')",
                "INSERT INTO radreply(username, attribute, op, value) VALUES('pcrf', 'Cyberix-Domain', '+=', 'root')");
        // Started before the config is built, because the wdsl.url needs the port the NBI bound.
        nbi = nbi();

        web = tcpPort();
        auth = udpPort();
        int aaa = udpPort();
        // acct and aaaRest are assigned inside this expression. mergeIn(extra, true) at the end
        // lets extra override everything put here.
        JsonObject config = new JsonObject(Files.readString(Path.of("conf/cyberix-pcrf.json")))
                .put("sql.pcrf", db("")).put("radius", db("_radius")).put("sql.auth.service", db("_radius"))
                .put("sql.ems", db("_cyberix_ems")).put("sql.wireless", db("_wireless")).put("sql.ott", db("_ott"))
                .put("auth.port", auth).put("acct.ports", new JsonArray().add(acct = udpPort()))
                .put("web.monitoring.port", web).put("aaa.rest.port", aaaRest = tcpPort()).put("aaa.instances", 1)
                .put("aaa.auth.port", aaa).put("aaa.acct.port", udpPort()).put("aaa.secret", "proxy")
                .put("filters.cache.dir", Files.createTempDirectory("pcrf-filters") + "/")
                .put("radius.nbi", new JsonObject().put("username", "pcrf").put("password", "nbi")
                        .put("wdsl.url", "http://127.0.0.1:" + nbi.getPort() + "/axis2/services/RadiusNbiService?wsdl")).mergeIn(extra, true);
        if (Files.exists(ETC)) Files.move(ETC, BACKUP);
        Files.createDirectories(ETC);
        Files.writeString(ETC.resolve("cyberix-pcrf.json"), config.encodePrettily());
        // The example Hazelcast file's 5701 port is replaced with a free one, so the test member
        // does not bind the usual port.
        Files.writeString(ETC.resolve("hazelcast-local.xml"),
                Files.readString(Path.of("conf/hazelcast-local.xml")).replace(">5701<", ">" + tcpPort() + "<"));
        Files.copy(Path.of("conf/log4j.xml"), ETC.resolve("log4j.xml"));

        // Only the constructor's side effects are used; the instance is not kept.
        new PcrfServer();
        vertx = Vertx.vertx();
        freeradius(aaa, "proxy");
        nas = new RadiusClientAsync(vertx, "127.0.0.1", SECRET, auth, 0);
        // the start is over once PcrfServer binds the Hazelcast map metrics: after the last verticle (the NBI's) deployed
        long end = System.currentTimeMillis() + 90_000;
        // Connection errors are retried every 500 ms until the 90 s deadline and then rethrown. A
        // page that answers but lacks cache_entries is simply polled again.
        while (true) {
            try {
                if (text("/metrics/prometheus").contains("cache_entries")) break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
            }
            Thread.sleep(500);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops every Hazelcast instance in this JVM, including the server's.
        Hazelcast.shutdownAll();
        if (vertx != null) vertx.close();
        if (nbi != null) nbi.stop();
        for (String name : DATABASES) sql(ROOT, "DROP DATABASE IF EXISTS " + DB + name);
        // Files.delete removes only empty directories, so the files written in start are deleted
        // first.
        try (var files = Files.list(ETC)) {
            for (Path p : files.toList()) Files.delete(p);
        }
        Files.delete(ETC);
        if (Files.exists(BACKUP)) Files.move(BACKUP, ETC);
    }

    @Test
    void monitoringPages() throws Exception {
        // Expects cluster state ACTIVE, clustering disabled, a mysqlNas map among the local maps,
        // and pcrf_ metrics.
        JsonObject system = get("/system");
        assertEquals("ACTIVE", system.getJsonObject("data").getJsonObject("hazelcast").getJsonObject("cluster").getString("state"));
        assertEquals(false, get("/cluster").getJsonObject("data").getBoolean("enabled"));
        assertTrue(get("/hazelcast/local").getJsonObject("data").getJsonArray("maps").stream()
                .anyMatch(m -> "mysqlNas".equals(((JsonObject) m).getString("map_id"))));
        assertTrue(text("/metrics/prometheus").contains("pcrf_"));
    }

    @Test
    void nasSecretsAreLoadedListedAndEvicted() throws Exception {
        // The probe must be answered with an Access-Accept before the list is read. After evict
        // the list is empty, and reload reports code 0.
        assertInstanceOf(AccessAccept.class, send(new StatusServer(), "probe"));
        assertEquals("127.0.0.1", get("/radius/nas/list").getJsonArray("data").getJsonObject(0).getString("nas_ip"));
        assertEquals(0, get("/radius/nas/evict?nas_ip=127.0.0.1").getInteger("code"));
        assertEquals(0, get("/radius/nas/list").getInteger("amount"));
        assertEquals(0, get("/radius/secrets/reload").getInteger("code"));
    }

    @Test
    void subnetIsFoundCachedAndEvictedByTheClient() throws Exception {
        sql(ROOT + DB, "INSERT INTO subnets(location, user_domain, ssid_name, nas_ip, ap_domain, ap_id, subnet_type)"
                + " VALUES('vlan7', 'hotel.root', 'guest', '10.0.0.1', 'ap.root', '42', 1)");
        assertEquals("hotel.root", get("/subnet/find?nas_ip=10.0.0.1&location=vlan7").getJsonObject("data").getString("user_domain"));
        // find reads the table and loads the cache beside it
        long end = System.currentTimeMillis() + 5000;
        while (get("/subnet/lru").getInteger("amount") == 0 && System.currentTimeMillis() < end) Thread.sleep(100);
        assertEquals(1, get("/subnet/lru").getInteger("amount"));

        // The client's SubnetKey passes the location as l2interface. Evicting it empties the
        // cache, and a nas_ip with no row gives code 60.
        var reply = new ServiceApi(new ApiClient().setBasePath("http://127.0.0.1:" + web)).evictSubnet(
                new SubnetKeyRequest().subnets(List.of(new SubnetKey().nasIp("10.0.0.1").l2interface("vlan7"))));
        PcrfReplyValidator.validate(reply, Locale.ENGLISH);
        assertEquals(0, get("/subnet/lru").getInteger("amount"));
        assertEquals(60, get("/subnet/find?nas_ip=10.0.0.2&location=vlan7").getInteger("code"));
    }

    @Test
    void anEvictWithoutBodyIsAnsweredAsAMissingParameter() throws Exception {
        // A POST with no body at all must fail with HTTP 400 and the missing-parameter key rather
        // than succeed empty.
        HttpResponse<String> reply = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + web + "/subnet/evict"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(400, reply.statusCode());
        assertEquals("mandatoryParamNotFound", new JsonObject(reply.body()).getString("key"));
    }

    @Test
    void shaperAndSsidNoticesDropStaleCacheEntries() throws Exception {
        sql(ROOT + DB, "INSERT INTO shapers(ap_domain, average_down) VALUES('ap.root', 1000)");
        assertEquals(1000, get("/shaper/get/ap.root").getJsonObject("data").getInteger("average_down"));
        sql(ROOT + DB, "UPDATE shapers SET average_down=2000");
        // The second read still sees 1000, so the value is cached. Only notifyShaperChanged for
        // the domain root makes the next read return 2000.
        assertEquals(1000, get("/shaper/get/ap.root").getJsonObject("data").getInteger("average_down"));

        ShaperApi shapers = new ShaperApi(new ApiClient().setBasePath("http://127.0.0.1:" + web));
        PcrfReplyValidator.validate(shapers.notifyShaperChanged("root", null, null), Locale.ENGLISH);
        assertEquals(2000, get("/shaper/get/ap.root").getJsonObject("data").getInteger("average_down"));
        PcrfReplyValidator.validate(shapers.notifySsidChanged("guest", "root", null), Locale.ENGLISH);
        // After notifySsidChanged, the ssid/changed endpoint answers code 40 for the same ssid.
        assertEquals(40, get("/ssid/changed?ssid_name=guest").getInteger("code"));
    }

    @Test
    void accountDisconnectOfAUserWithoutSessions() throws Exception {
        RadiusApi radius = new RadiusApi(new ApiClient().setBasePath("http://127.0.0.1:" + web));
        // alice in root has no session, so disconnect reports subscriberSessionNotFound. Without
        // user_name, the HTTP endpoint reports a missing parameter.
        assertEquals("subscriberSessionNotFound",
                radius.disconnectAccount(null, null, null, false, "alice", "root", null, true).getKey());
        assertEquals("mandatoryParamNotFound", get("/account/disconnect?user_domain=root").getString("key"));
    }

    @Test
    void theNbiVerticleDoesNotDeployWhileTheNbiIsDown() throws Exception {
        JsonObject config = new JsonObject().put("radius.nbi", new JsonObject().put("username", "pcrf").put("password", "nbi")
                .put("wdsl.url", "http://127.0.0.1:" + tcpPort() + "/axis2/services/RadiusNbiService?wsdl"));
        // tcpPort returns a port with no listener, so the NBI URL cannot be reached and the
        // deployment must fail within 30 s.
        var deployed = vertx.deployVerticle(RadiusNbiVerticle.class.getName(), ManagerVerticles.Companion.radiusNBIDeploymentOptions(config));
        assertThrows(ExecutionException.class, () -> deployed.toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS));
    }

    @Test
    void theTariffCronVerticleStartsWithoutTheApbSwitch() throws Exception {
        // Only the radius database and an hourly tariff interval are given; the verticle must
        // deploy and then undeploy within the timeouts.
        JsonObject config = new JsonObject().put("radius", db("_radius"))
                .put("tariffs.update.interval", new JsonObject().put("unit", "HOURS").put("interval", 1));
        String id = vertx.deployVerticle(CheckCronUsersApVerticle.class.getName(), new DeploymentOptions().setConfig(config))
                .toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
        vertx.undeploy(id).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    @Test
    void aDeletedFilterIsNoLongerServedFromItsTypeCacheFile() throws Exception {
        // The filter gets one regexps content row; after delete, the same file URL must answer
        // 404.
        sql(ROOT + DB, "INSERT INTO filters(name) VALUES('kids')",
                "INSERT INTO filter_content(filter_id, content_type, content) SELECT id, 'regexps', '.*toys.*' FROM filters WHERE name='kids'");
        assertTrue(text("/filters/file/kids?content=regexps").contains("toys"));
        assertEquals(0, get("/filters/delete?name=kids").getInteger("code"));
        assertEquals(404, HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + web + "/filters/file/kids?content=regexps")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @Test
    void listings() throws Exception {
        // Checks the session listing code, the seeded WELCOME profile, and empty script and filter
        // listings.
        assertEquals(0, get("/session/lru/list").getInteger("code"));
        assertEquals("WELCOME", get("/service/profiles").getJsonArray("data").getJsonObject(0).getString("service_name"));
        assertEquals(0, get("/script/listing").getInteger("amount"));
        assertEquals(0, get("/filters/list").getInteger("amount"));
    }

    @Test
    void accessRequests() throws Exception {
        AccessRequest welcome = new AccessRequest();
        // A service-auth for WELCOME in domain root, with a MAC-style user name. The Accept must
        // carry the service's Session-Timeout of 600.
        welcome.addAttribute(new Attr_CiscoAVPair("subscriber:command=service-auth"));
        welcome.addAttribute(new Attr_CiscoAVPair("subscriber:service-name=WELCOME"));
        welcome.addAttribute(new Attr_CyberixDomain("root"));
        RadiusResponse accept = send(welcome, "00-11-22-33-44-55");
        assertInstanceOf(AccessAccept.class, accept);
        assertEquals("600", accept.getAttributes().get(Attr_SessionTimeout.TYPE).getValue().toString());

        AccessRequest unknown = new AccessRequest();
        // An unknown subscriber command must be rejected.
        unknown.addAttribute(new Attr_CiscoAVPair("subscriber:command=no-such-command"));
        assertInstanceOf(AccessReject.class, send(unknown, "alice"));

        assertInstanceOf(AccessAccept.class, send(new AccessRequest(), "alice"));
        // proxied with the password hidden for the secret of FreeRADIUS, not of the NAS
        AccessRequest bob = new AccessRequest();
        bob.addAttribute(new Attr_UserPassword("right"));
        assertInstanceOf(AccessAccept.class, send(bob, "bob"));

        // xauth checks the ipsec login against the _ott row: the stored password is accepted and
        // any other is rejected.
        sql(ROOT + DB + "_ott", "INSERT INTO xauth(ipsec_login, ipsec_pass) VALUES('ipsec1', 'pw')");
        assertInstanceOf(AccessAccept.class, send(xauth("pw"), "ipsec1"));
        assertInstanceOf(AccessReject.class, send(xauth("wrong"), "ipsec1"));
    }

    @Test
    void serviceAuthSetsTheQuotaResetToTheNextTimeOfTheServiceCron() throws Exception {
        // The DAY service carries a Quartz-style cron (second 0, minute 0, hour 3, every day), and
        // kate is put in group gold. The reload makes the server read DAY before the request is
        // sent.
        sql(ROOT + DB + "_radius", "INSERT INTO service(username, domain, attribute, op, value)"
                        + " VALUES('DAY', 'toor', 'Cisco-AVPair', '+=', 'subscriber:quota-cron-reset=0 0 3 * * ?')",
                "INSERT INTO radusergroup(username, userdomain, groupname, groupdomain) VALUES('kate', 'toor', 'gold', 'toor')");
        assertEquals(0, get("/service/reload?service_name=DAY&service_domain=root").getInteger("code"));
        AccessRequest day = new AccessRequest();
        day.addAttribute(new Attr_CiscoAVPair("subscriber:command=service-auth"));
        day.addAttribute(new Attr_CiscoAVPair("subscriber:service-name=DAY"));
        day.addAttribute(new Attr_CyberixDomain("root"));
        RadiusResponse accept = send(day, "kate");
        assertInstanceOf(AccessAccept.class, accept);
        // The next 03:00: at 02:30 it falls today, at 03:00 or later tomorrow. LocalDateTime
        // prints it with T03:00 and no seconds, the form the attribute must match.
        LocalDate date = LocalTime.now().isBefore(LocalTime.of(3, 0)) ? LocalDate.now() : LocalDate.now().plusDays(1);
        assertTrue(accept.getAttributes().getAttributeList().stream().anyMatch(a ->
                ("subscriber:quota-cron-reset=" + date.atTime(3, 0)).equals(a.getValue().toString())), accept.toString());
    }

    @Test
    void sessionStatCountsTheOpenedAndAllStoredSessionsOfTheFilteredDomain() throws Exception {
        // st1 and st2 belong to stat.root, st2 with a stop date; st3 is in another domain and has
        // no auth status.
        sql(ROOT + DB, "INSERT INTO sessions(session, vrf, nas_ip, user_name, user_domain, auth_status, stop_date) VALUES"
                + " ('st1', '1', '10.0.0.9', 'sam', 'stat.root', 1, NULL), ('st2', '1', '10.0.0.9', 'sam', 'stat.root', 1, NOW()),"
                + " ('st3', '1', '10.0.0.9', 'sue', 'other.root', NULL, NULL)");
        JsonObject request = new JsonObject().put("type", new JsonArray().add("opened").add("total_stored"))
                .put("avpair", new JsonArray().add(new JsonObject().put("pname", "user_domain").put("pvalue", "stat.root")));
        JsonArray data = new JsonObject(HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + web + "/session/stat"))
                .POST(HttpRequest.BodyPublishers.ofString(request.encode())).build(), HttpResponse.BodyHandlers.ofString()).body()).getJsonArray("data");
        // Both stat.root rows count as stored, st3 does not, and opened is 0. Comparing the
        // encoded text also fixes the order: total_stored, then opened.
        assertEquals("[{\"pname\":\"total_stored\",\"pvalue\":2},{\"pname\":\"opened\",\"pvalue\":0}]", data.encode());
    }

    @Test
    void anAccountLogonPasswordOfWholeBlocksGetsNoExtraBlock() {
        // Sixteen zero bytes, exactly one 16-byte block, must encrypt to 16 bytes with no padding
        // block added.
        assertEquals(16, new AccountLoggonHandler(vertx).encryptLargePassword(new byte[16], "coa").length);
    }

    @Test
    void aStoredSessionLoadsBackWithItsCurrentL2InterfacesAndNoTimeouts() throws Exception {
        SessionKey key = new SessionKey("10.0.0.7", "1", "l2s");
        UserSessionValue value = new UserSessionValue();
        value.setName("lea");
        value.setDomain("root");
        // Two L2 interfaces are stored, then one is removed and the session is stored again. The
        // load must return only ge-0/0/1, so the second store drops the removed interface.
        value.getOrCreateL2Session("ge-0/0/1");
        value.getOrCreateL2Session("ge-0/0/2");
        try (Connection c = DriverManager.getConnection(ROOT + DB, "root", "")) {
            UserSessionStorageTools.Companion.storeSession(key, value, c);
            value.getL2interfaceSession().remove("ge-0/0/2");
            UserSessionStorageTools.Companion.storeSession(key, value, c);
            UserSessionValue loaded = UserSessionStorageTools.Companion.loadUserSessionByKey(key, c, LogManager.getLogger());
            assertEquals(Set.of("ge-0/0/1"), loaded.getL2interfaceSession().keySet());
            // Neither the session timeout nor the accounting interval was set, so both must load
            // as null.
            assertNull(loaded.getSessionTimeout());
            assertNull(loaded.getAcctinterval());
        }
    }

    /** An xauth-loggon request with the password (the client hides it). */
    private static AccessRequest xauth(String password) {
        AccessRequest request = new AccessRequest();
        request.addAttribute(new Attr_CiscoAVPair("subscriber:command=xauth-loggon"));
        request.addAttribute(new Attr_UserPassword(password));
        return request;
    }

    @Test
    void freeradiusRestAuthKeepsTheSimultaneousUseLimit() throws Exception {
        // bob in domain toor may have one session and already has s1 open, so REST auth must
        // answer 401 with the limit error; carol has no limit.
        sql(ROOT + DB + "_radius", "INSERT INTO radcheck(username, domain, attribute, op, value) VALUES('bob', 'toor', 'Simultaneous-Use', ':=', '1')");
        sql(ROOT + DB, "INSERT INTO sessions(session, vrf, nas_ip, user_name, user_domain, auth_status) VALUES('s1', '1', '10.0.0.1', 'bob', 'root', 1)");
        HttpResponse<String> limited = restAuth("bob");
        assertEquals(401, limited.statusCode());
        assertEquals("error=limit-of-connections", new JsonObject(limited.body()).getString("Cisco-AVPair"));
        assertEquals(200, restAuth("carol").statusCode());
        assertEquals("bob", get("/session/open").getJsonArray("data").getJsonObject(0).getString("user_name"));
        // the post-auth of an Accept with a numeric attribute, as rlm_json encodes it
        JsonObject reply = new JsonObject().put("Session-Timeout", new JsonObject().put("type", "integer").put("value", new JsonArray().add(600)));
        assertEquals(200, rest("/postauth/Access-Accept", "carol", reply).statusCode());
    }

    private static HttpResponse<String> restAuth(String user) throws Exception {
        return rest("/auth", user, null);
    }

    private static HttpResponse<String> rest(String path, String user, JsonObject reply) throws Exception {
        // Builds the body shape the REST endpoints take: each attribute is a typed object with a
        // value array, the domain is fixed to root, and reply stays null for auth.
        JsonObject request = new JsonObject()
                .put("User-Name", new JsonObject().put("type", "string").put("value", new JsonArray().add(user)))
                .put("Cyberix-Domain", new JsonObject().put("type", "string").put("value", new JsonArray().add("root")));
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + aaaRest + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(new JsonObject().put("request", request).put("reply", reply).encode())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** The NBI as README starts it (Mongo only when nbiMongo is set), on this test's databases; the PCRF calls none that reads portal. */
    private static NbiServer nbi() throws Exception {
        // keys and names are parallel arrays: index i points the NBI property db.<key>.url at
        // database DB plus names[i]. So radius.replica shares _radius, and pcrf and portal share
        // the main database.
        String[] keys = {"radius", "radius.replica", "ems", "wireless", "ott", "logs", "auth", "pcrf", "portal"};
        String[] names = {"_radius", "_radius", "_cyberix_ems", "_wireless", "_ott", "_logs", "_cyberix_auth_service", "", ""};
        for (int i = 0; i < keys.length; i++) System.setProperty("db." + keys[i] + ".url", "jdbc:mariadb://127.0.0.1:3306/" + DB + names[i]);
        System.setProperty("nbi.conf.dir", Path.of("../012_nbi/src/main/resources/conf").toAbsolutePath().toString());
        System.setProperty("mongo.pcrf.enabled", String.valueOf(nbiMongo != null));
        if (nbiMongo != null) System.setProperty("mongo.pcrf.uri", nbiMongo);
        System.setProperty("mongo.wificab.enabled", "false");
        System.setProperty("cyberix.softwlc.nbi.test", "true");
        // Port 0 is given here; start reads the bound port back through getPort.
        return new NbiServer("127.0.0.1", 0).start();
    }

    /** A FreeRADIUS stand-in: accepts an Access-Request without User-Password or with the password "right". */
    private static void freeradius(int port, String secret) throws Exception {
        var socket = vertx.createDatagramSocket();
        socket.handler(p -> {
            try {
                RadiusPacket request = PacketFactory.parseUDP(ByteBuffer.wrap(p.data().getBytes()), false);
                var password = request.findAttribute(Attr_UserPassword.TYPE);
                // decodePapPassword returns the NUL-padded block, and trim drops those NULs
                // because it strips every char up to U+0020. So only "right", or no password at
                // all, is accepted.
                RadiusResponse answer = password == null || new String(RadiusUtils.decodePapPassword(
                        password.getValue().getBytes(), request.getAuthenticator(), secret)).trim().equals("right") ? new AccessAccept() : new AccessReject();
                // The reply copies the request identifier and derives its authenticator from the
                // request's authenticator and the secret, so the client can match and verify it.
                answer.setIdentifier(request.getIdentifier());
                answer.generateAuthenticator(request.getAuthenticator(), secret);
                ByteBuffer buffer = ByteBuffer.allocate(4096);
                RadiusFormat.getInstance().packPacket(answer, secret, buffer, true);
                // Only the packed bytes up to the buffer position are sent, back to the sender's
                // host and port.
                socket.send(Buffer.buffer().appendBytes(buffer.array(), 0, buffer.position()), p.sender().port(), p.sender().host());
            } catch (Exception e) {
                // The handler cannot throw checked exceptions, so failures are rethrown unchecked.
                throw new IllegalStateException(e);
            }
        });
        socket.listen(port, "127.0.0.1").toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    static RadiusResponse send(RadiusRequest request, String user) throws Exception {
        // Adds User-Name, then waits up to 15 s for the answer; a failed exchange surfaces as an
        // ExecutionException from get.
        request.addAttribute(new Attr_UserName(user));
        CompletableFuture<RadiusResponse> answer = new CompletableFuture<>();
        nas.sendReceive(request, 0, 10, r -> {
            if (r.succeeded()) answer.complete(r.result());
            else answer.completeExceptionally(r.cause());
        });
        return answer.get(15, TimeUnit.SECONDS);
    }

    static JsonObject get(String path) throws Exception {
        // The body must be JSON; a non-JSON page makes the JsonObject constructor throw.
        return new JsonObject(text(path));
    }

    static String text(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + web + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    private static JsonObject db(String name) {
        // The url, user, password and max_pool_size keys are the ones
        // MySqlClientFactoryVersion2.createShared converts to Hikari settings. Each database gets
        // a pool of 4.
        return new JsonObject().put("url", ROOT + DB + name).put("user", "root").put("password", "").put("max_pool_size", 4);
    }

    static void sql(String url, String... statements) throws Exception {
        // Each call opens and closes its own connection and runs the statements in order, skipping
        // blank ones.
        try (Connection c = DriverManager.getConnection(url, "root", ""); Statement s = c.createStatement()) {
            for (String st : statements) {
                if (!st.isBlank()) s.execute(st);
            }
        }
    }

    static int tcpPort() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed before the number is
        // returned.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static int udpPort() throws Exception {
        // Works like tcpPort, for UDP.
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }
}
