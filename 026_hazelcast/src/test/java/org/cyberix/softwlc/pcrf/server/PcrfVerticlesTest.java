package org.cyberix.softwlc.pcrf.server;

import static org.cyberix.softwlc.pcrf.server.PcrfServerTest.DB;
import static org.cyberix.softwlc.pcrf.server.PcrfServerTest.ROOT;
import static org.cyberix.softwlc.pcrf.server.PcrfServerTest.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.radius.client.impl.RadiusClientAsync;

import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.jradius.dictionary.Attr_AcctOutputOctets;
import net.jradius.dictionary.Attr_AcctSessionId;
import net.jradius.dictionary.Attr_AcctSessionTime;
import net.jradius.dictionary.Attr_AcctStatusType;
import net.jradius.dictionary.Attr_CalledStationId;
import net.jradius.dictionary.Attr_CallingStationId;
import net.jradius.dictionary.Attr_FramedIPAddress;
import net.jradius.dictionary.Attr_NASIPAddress;
import net.jradius.dictionary.Attr_UserName;
import net.jradius.dictionary.vsa_adsl.forum.Attr_ADSLAgentCircuitId;
import net.jradius.dictionary.vsa_adsl.forum.Attr_ADSLAgentRemoteId;
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixAPDomain;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixDomain;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixTrafficLimit;
import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessReject;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.AccountingRequest;
import net.jradius.packet.AccountingResponse;
import net.jradius.packet.RadiusResponse;
import net.jradius.packet.attribute.RadiusAttribute;

import org.apache.commons.io.FileUtils;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.logging.log4j.LogManager;
import org.bson.Document;
import org.cyberix.radius.nbi.RadiusNbiServicePortType;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.response.pcrf.apps.xsd.NbiSetAppsList;
import org.cyberix.radius.nbi.storage.pcrf.MacsStorage;
import org.cyberix.radius.nbi.storage.pcrf.MongoConfig;
import org.cyberix.softwlc.ems.stub.EmsStubServer;
import org.cyberix.softwlc.pcrf.client.api.RadiusApi;
import org.cyberix.softwlc.pcrf.client.errors.PcrfReplyValidator;
import org.cyberix.softwlc.pcrf.client.tools.ApiClient;
import org.cyberix.softwlc.pcrf.stub.NasStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

/**
 * The verticles of the server started as PcrfServerTest does (databases pcrf_v*, its
 * own JVM), with a NAS stand-in on the CoA port, an in-memory Mongo (apps) and an embedded Kafka
 * broker (topic mcd), Debian's clickhouse-server (its own ports and data folder) and the EMS stand-in
 * (option 82 registration): RADIUS accounting into sessions, radacct (MariaDB and ClickHouse), Kafka,
 * quotas, services and GenericAPs, disconnects through CoA and their log, MAC authorization, office
 * shapers, apps lists (saved and deleted through the NBI), the VRF and ESR lists, the tariff cron
 * (through the NBI that PcrfServerTest starts) and the BRAS cron.
 */
class PcrfVerticlesTest {
    private static NasStandIn bras;
    private static MongoServer mongo;
    private static EmbeddedKafkaKraftBroker kafka;
    /**
     * Sends accounting packets to the server's accounting port with the shared secret; used only
     * through acct().
     */
    private static RadiusClientAsync acctClient;
    private static Path clickhouseDir;
    private static Process clickhouse;
    /**
     * HTTP port of the ClickHouse process, used both by the clickhouse() helper and by the JDBC
     * URL handed to the server.
     */
    private static int clickhouseHttp;
    /**
     * Receives the accounting packets the server mirrors when acct.sorm.mirroring.enabled is set;
     * the 5 s timeout makes receive() throw instead of blocking forever.
     */
    private static DatagramSocket sorm;
    private static EmsStubServer ems;

    @BeforeAll
    static void start() throws Exception {
        // Database name prefix; tests address DB, DB + "_radius", "_wireless" and "_cyberix_ems".
        DB = "pcrf_v";
        int coa = PcrfServerTest.udpPort();
        // One broker with one partition per topic, creating the mcd topic; afterPropertiesSet() is
        // what starts it.
        kafka = new EmbeddedKafkaKraftBroker(1, 1, "mcd");
        kafka.afterPropertiesSet();
        mongo = new MongoServer(new MemoryBackend());
        // Binding without a port takes a free one, which is then built into the Mongo connection
        // string shared by the server config, the NBI and the tests.
        InetSocketAddress mongoAddress = mongo.bind();
        PcrfServerTest.nbiMongo = "mongodb://127.0.0.1:" + mongoAddress.getPort() + "/pcrf";
        // Port 0 lets the EMS stub take a free port, read back later with getPort() for the
        // generic.ap.registrar config.
        ems = new EmsStubServer(0, "127.0.0.1").start();
        startClickhouse();
        sorm = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        sorm.setSoTimeout(5000);
        // Accounting goes to both MariaDB and ClickHouse radacct, which the first test checks in
        // both places.
        JsonObject accounting = new JsonObject().put("use_mysql", true).put("use_clickhouse", true)
                .put("max_queue_load", 1).put("batch_interval_ms", 60_000);
        // Every dependency address started above is wired into the server config here, so this
        // must come after them and before PcrfServerTest.start().
        PcrfServerTest.extra = new JsonObject()
                .put("kafka", new JsonObject().put("mcd.enabled", true)
                        .put("producer", new JsonObject().put("bootstrap.servers", kafka.getBrokersAsString())))
                .put("mongo.pcrf", new JsonObject().put("connection_string", PcrfServerTest.nbiMongo))
                .put("bras.coa", new JsonObject().put("remote.coa.port", coa).put("coa.secret", "coa").put("coa.timeout", 2).put("coa.attempts", 1))
                .put("accounting.options", accounting)
                .put("generic.ap.registrar", new JsonObject().put("host", "127.0.0.1").put("port", ems.getPort()).put("max_aps_in_queue", 1))
                .put("acct.sorm.mirroring.enabled", true).put("acct.sorm.port", sorm.getLocalPort())
                .put("clickhouse", new JsonObject().put("url", "jdbc:clickhouse://127.0.0.1:" + clickhouseHttp + "/radius?compress=0")
                        .put("user_name", "default").put("user_password", "").put("actualization_period_ms", 10_000))
                .put("tariffs.update.interval", new JsonObject().put("unit", "MINUTES").put("interval", 1).put("apb_enabled", false))
                .put("bras.cron.update.interval", new JsonObject().put("unit", "SECONDS").put("interval", 1))
                // a session without accounting lives 2 intervals of 3 s
                .put("session.storage", new JsonObject().put("default.interval.s", 3).put("interval.number.expired", 2));
        PcrfServerTest.start();
        bras = new NasStandIn(PcrfServerTest.vertx, "coa");
        // Blocks up to 10 s until the socket is bound, so the first disconnect cannot reach a
        // closed port.
        bras.listen(coa, "127.0.0.1").toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
        acctClient = new RadiusClientAsync(PcrfServerTest.vertx, "127.0.0.1", PcrfServerTest.SECRET, 0, PcrfServerTest.acct);
    }

    @AfterAll
    static void stop() throws Exception {
        // The server stops first so that it no longer writes into Kafka, Mongo, ClickHouse or the
        // SORM socket while those are shut down.
        PcrfServerTest.stop();
        mongo.shutdownNow();
        kafka.destroy();
        clickhouse.destroy();
        // Waiting for the process to exit keeps the data folder from being deleted while
        // ClickHouse still writes to it.
        clickhouse.waitFor(10, TimeUnit.SECONDS);
        FileUtils.deleteDirectory(clickhouseDir.toFile());
        sorm.close();
        ems.stop();
    }

    /** clickhouse-server with the package's config on free ports, its data in a temporary folder, db/clickhouse_radius.sql loaded. */
    private static void startClickhouse() throws Exception {
        clickhouseDir = Files.createTempDirectory("pcrf-clickhouse");
        // Only the HTTP port is kept; the native and interserver ports just need free values so
        // they don't clash with another running instance.
        clickhouseHttp = PcrfServerTest.tcpPort();
        // The system config is used, but the options after "--" override the ports and move the
        // data, temp, user files, schema and log paths into the temporary folder; stdout and
        // stderr go to out.log there.
        clickhouse = new ProcessBuilder("/usr/sbin/clickhouse-server", "--config-file=/etc/clickhouse-server/config.xml", "--",
                "--http_port=" + clickhouseHttp, "--tcp_port=" + PcrfServerTest.tcpPort(), "--interserver_http_port=" + PcrfServerTest.tcpPort(),
                "--path=" + clickhouseDir + "/", "--tmp_path=" + clickhouseDir + "/tmp/", "--user_files_path=" + clickhouseDir + "/files/",
                "--format_schema_path=" + clickhouseDir + "/schemas/", "--logger.log=" + clickhouseDir + "/server.log",
                "--logger.errorlog=" + clickhouseDir + "/error.log").redirectErrorStream(true).redirectOutput(clickhouseDir.resolve("out.log").toFile()).start();
        // Polls SELECT 1 every 300 ms. An IOException means the HTTP port is not yet listening.
        // After 30 s the last exception is rethrown and the tests fail to start.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            try {
                clickhouse("SELECT 1");
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(300);
            }
        }
        // The schema file is resolved against the working directory. Whole-line "--" comments are
        // removed, the text is split on ";" and blank pieces are skipped, so each statement is
        // POSTed on its own.
        for (String statement : Files.readString(Path.of("../db/clickhouse_radius.sql")).replaceAll("(?m)^--.*$", "").split(";")) {
            if (!statement.isBlank()) clickhouse(statement);
        }
    }

    /**
     * POSTs the SQL to ClickHouse's HTTP interface and returns the body as is. The status code is
     * not checked, and results come back as tab-separated text, one row per line with a trailing
     * newline.
     */
    private static String clickhouse(String sql) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + clickhouseHttp + "/"))
                .POST(HttpRequest.BodyPublishers.ofString(sql)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void accountingOpensTheSessionAndItsStopClosesItIntoRadacctOfBothDatabases() throws Exception {
        // Status type 1 is Start in RADIUS accounting; the session must then be in the server's
        // session cache.
        assertInstanceOf(AccountingResponse.class, acct(1, "dave", "a1"));
        assertEquals("dave", session("a1").getString("user_name"));
        // the SORM mirror gets the raw packets (of this and the other tests)
        DatagramPacket mirrored = new DatagramPacket(new byte[4096], 4096);
        // Packets mirrored by the other tests arrive on the same socket, so packets are read until
        // one contains the user name. ISO-8859-1 maps each byte to one char, which makes the ASCII
        // name findable in the raw packet.
        do sorm.receive(mirrored);
        while (!new String(mirrored.getData(), 0, mirrored.getLength(), StandardCharsets.ISO_8859_1).contains("dave"));
        // Status type 2 is Stop. radacct is then read once without polling, so the row is expected
        // by the time the Stop is answered.
        assertInstanceOf(AccountingResponse.class, acct(2, "dave", "a1"));
        assertEquals("dave", radacctUser("a1"));
        // One row of two tab-separated columns, user name then domain, followed by the line break
        // ClickHouse ends each row with.
        assertEquals("dave\ttoor\n", clickhouse("SELECT username, domain FROM radius.radacct WHERE acctsessionid = 'a1'"));
        assertEquals(null, session("a1"));
    }

    @Test
    void aSessionWithoutAccountingExpiresIntoRadacct() throws Exception {
        // Status type 3 is Interim-Update; no Stop ever follows, so only the session expiry can
        // write the radacct row.
        acct(3, "hugo", "e1"); // an Interim of an unknown session opens it
        long end = System.currentTimeMillis() + 20_000;
        // Polls radacct every 500 ms for up to 20 s, well above the roughly 6 s expiry set in
        // start().
        String user = radacctUser("e1");
        while (user == null && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            user = radacctUser("e1");
        }
        assertEquals("hugo", user);
        assertEquals(null, session("e1"));
    }

    @Test
    void tariffCronMovesTheUserToTheNextPortalScenarioThroughTheNbi() throws Exception {
        // A tariff 'daily' with a reset cron of every second and states 1 and 2 enabled, the user
        // 'ivan' in that tariff and his state set to 1; the cron is expected to move him to state
        // 2.
        PcrfServerTest.sql(ROOT + DB + "_radius", "INSERT INTO TARIFF(id, tariff_code) VALUES(7, 'daily')",
                "INSERT INTO TARIFF_PARAMS(parent_id, param_name, param_value) VALUES(7, 'Cyberix-State-Reset-Period-1', '* * * * * ?'),"
                        + " (7, 'Cyberix-State-On-1', 'true'), (7, 'Cyberix-State-On-2', 'true')",
                "INSERT INTO radusergroup(username, userdomain, groupname) VALUES('ivan', 'toor', 'daily')",
                "INSERT INTO radreply(username, domain, attribute, op, value) VALUES('ivan', 'toor', 'Cyberix-User-State', ':=', '1')");
        // the tariffs are read once a minute; the user's reset cron then fires every second
        assertEquals("2", waitFor(DB + "_radius", "SELECT value FROM radreply WHERE username='ivan' AND attribute='Cyberix-User-State' ORDER BY id DESC", "2", 90));
    }

    @Test
    void brasCronMovesTheUserToTheNextStepOfTheScript() throws Exception {
        // Script 'week' runs service day1 at order 0, then day2 at order 1.
        PcrfServerTest.sql(ROOT + DB + "_radius", "INSERT INTO PCRF_SCRIPTS(title, domain, service, exec_order) VALUES"
                + " ('week', 'root', 'day1', 0), ('week', 'root', 'day2', 1)");
        // jane starts at step 0 with service day1, whose quota_cron already lies in the past, so
        // the next BRAS cron run can advance her to step 1.
        PcrfServerTest.sql(ROOT + DB, "INSERT INTO scripts(title, user_name, domain, step) VALUES('week', 'jane', 'root', 0)",
                "INSERT INTO services(user_name, user_domain, service_name, service_domain, quota_cron)"
                        + " VALUES('jane', 'root', 'day1', 'root', '2020-01-01T00:00:00')");
        assertEquals("1", waitFor(DB, "SELECT step FROM scripts WHERE user_name='jane'", "1", 10));
    }

    @Test
    void anAccountingStartKeepsTheSessionTimeoutOfTheUsersTariff() throws Exception {
        // The Session-Timeout reaches tess only through her group 'hour', so this checks that the
        // Start looks up the group reply.
        PcrfServerTest.sql(ROOT + DB + "_radius", "INSERT INTO radusergroup(username, userdomain, groupname, groupdomain) VALUES('tess', 'toor', 'hour', 'toor')",
                "INSERT INTO radgroupreply(groupname, domain, attribute, op, value) VALUES('hour', 'toor', 'Session-Timeout', ':=', '3600')");
        acct(1, "tess", "t1");
        assertEquals(3600L, session("t1").getLong("session_timeout"));
    }

    /** The value the query gives once it is the expected one, or when the seconds are over. */
    private static String waitFor(String db, String sql, String expected, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            try (Connection c = DriverManager.getConnection(ROOT + db, "root", ""); ResultSet rs = c.createStatement().executeQuery(sql)) {
                String value = rs.next() ? rs.getString(1) : null;
                if (expected.equals(value) || System.currentTimeMillis() > end) return value;
            }
            Thread.sleep(500);
        }
    }

    /**
     * A single read of the radacct user for that Acct-Session-Id; null when there is no row yet.
     */
    private static String radacctUser(String session) throws Exception {
        try (Connection c = DriverManager.getConnection(ROOT + DB + "_radius", "root", "");
             ResultSet rs = c.createStatement().executeQuery("SELECT username FROM radacct WHERE acctsessionid='" + session + "'")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void anOpenedSessionIsPublishedOnTheMcdTopic() throws Exception {
        acct(1, "gina", "k1");
        // With auto.offset.reset earliest and a new group, the consumer reads the topic from its
        // start, so a message published before subscribe() is still seen.
        try (var consumer = new KafkaConsumer<String, String>(Map.of("bootstrap.servers", kafka.getBrokersAsString(),
                "group.id", "test", "auto.offset.reset", "earliest"), new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of("mcd"));
            long end = System.currentTimeMillis() + 15_000;
            boolean found = false;
            // Polls 500 ms at a time for up to 15 s; |= keeps found true once any record mentions
            // the user.
            while (!found && System.currentTimeMillis() < end) {
                for (var record : consumer.poll(Duration.ofMillis(500))) found |= record.value().contains("gina");
            }
            assertTrue(found);
        }
    }

    @Test
    void accountDisconnectSendsTheDisconnectToTheNasAndLogsIt() throws Exception {
        bras.sessions().add("c1");
        acct(1, "erin", "c1");
        assertEquals(0, get("/account/sessionquery?session=c1&vrf=1&nas_ip=127.0.0.1").getInteger("code"));
        RadiusApi radius = new RadiusApi(new ApiClient().setBasePath("http://127.0.0.1:" + PcrfServerTest.web));
        // Disconnects by account (user erin, domain root) through the generated REST client
        // instead of the raw HTTP helper.
        PcrfReplyValidator.validate(radius.disconnectAccount(null, null, null, false, "erin", "root", null, false), Locale.ENGLISH);
        assertFalse(bras.sessions().contains("c1"));
        // Takes the first CoA log entry of this NAS and checks that it is the disconnect of c1.
        JsonObject log = get("/coa/log?nas_ip=127.0.0.1").getJsonArray("data").getJsonObject(0);
        assertEquals("disconnect", log.getString("subCommand"));
        assertEquals("c1", log.getString("session"));
        // The result is written to the log entry after the NAS answers, so it is polled for by id.
        assertEquals("disconnected", waitLogged(log.getLong("_id")).getString("message_key"));
    }

    @Test
    void disconnectsByIpDomainAndSsidReachTheNasAndItsNakIsLoggedAsAFailure() throws Exception {
        // Maps location vlan9 on this NAS to SSID 'lobby' in domain root, which the SSID
        // disconnect below relies on.
        PcrfServerTest.sql(ROOT + DB, "INSERT INTO subnets(location, user_domain, ssid_name, nas_ip, ap_domain, ap_id, subnet_type)"
                + " VALUES('vlan9', 'root', 'lobby', '127.0.0.1', 'ap.root', '43', 1)");
        bras.sessions().addAll(List.of("d1", "d3"));
        acct(1, "lena", "d1"); // the address comes with the Interim
        acct(3, "lena", "d1", new Attr_FramedIPAddress("10.9.0.7"));
        assertEquals(0, request("POST", "/account/ipdisconnect", "{\"framedipaddress\": \"10.9.0.7\"}").getInteger("code"));
        assertFalse(bras.sessions().contains("d1"));
        // The l2interface vlan9 matches the subnet row inserted above, tying session d3 to SSID
        // 'lobby'.
        acct(1, "mona", "d3", new Attr_CiscoAVPair("subscriber:l2interface=vlan9"));
        assertEquals(0, request("POST", "/account/ssiddisconnect", "{\"ssid_name\": \"lobby\", \"user_domain\": \"root\"}").getInteger("code"));
        assertFalse(bras.sessions().contains("d3"));
        // the NAS does not know d2 and answers NAK
        acct(1, "nina", "d2", new Attr_CyberixDomain("shop.root"));
        assertEquals(0, request("POST", "/account/domaindisconnect", "{\"user_domain\": \"shop.root\"}").getInteger("code"));
        // Picks the log entry of d2 among all entries for the NAS, since earlier disconnects share
        // the log.
        JsonObject log = get("/coa/log?nas_ip=127.0.0.1").getJsonArray("data").stream().map(JsonObject.class::cast)
                .filter(l -> "d2".equals(l.getString("session"))).findFirst().orElseThrow();
        JsonObject done = waitLogged(log.getLong("_id"));
        // A NAK must still leave a result key on the entry, but one other than "disconnected"; the
        // encoded row is the failure message.
        assertTrue(done.getString("message_key") != null && !"disconnected".equals(done.getString("message_key")), done.encode());
    }

    @Test
    void appsSavedThroughTheNbiAreListedAndServedUntilDeleted() throws Exception {
        // The tags vk and ok are written directly into the NBI's Mongo before the apps list that
        // names them is saved.
        try (var client = MongoClients.create(PcrfServerTest.nbiMongo)) {
            client.getDatabase("pcrf").getCollection("apps_tags").insertMany(List.of(new Document("name", "vk"), new Document("name", "ok")));
        }
        // The NBI client is built from the WSDL of the NBI that PcrfServerTest started, with user
        // pcrf and password nbi.
        RadiusNbiServicePortType nbi = new RadiusNbiClient(new URL("http://127.0.0.1:" + PcrfServerTest.nbi.getPort()
                + "/axis2/services/RadiusNbiService?wsdl"), "pcrf", "nbi", LogManager.getLogger()).getPort();
        NbiSetAppsList apps = new NbiSetAppsList();
        apps.getApp().addAll(List.of("vk", "ok"));
        assertEquals(0, nbi.setApps("social", "root", apps).getCode());
        assertEquals("social", get("/apps/list").getJsonArray("data").getJsonObject(0).getString("name"));
        // The apps file lists the app names in saved order, each ending with a line break.
        assertEquals("vk\nok\n", PcrfServerTest.text("/apps/file/social"));
        assertEquals(0, nbi.deleteApps("social").getCode());
        assertEquals(0, get("/apps/list").getJsonArray("data").size());
    }

    @Test
    void aStopUsesUpTheUsersLimitsAndDeactivatesHimOnceOneIsOver() throws Exception {
        // Limits of 1000 bytes and 3600 s.
        PcrfServerTest.sql(ROOT + DB + "_radius", "INSERT INTO radreply(username, domain, attribute, op, value) VALUES"
                + " ('quinn', 'toor', 'Cyberix-Traffic-Limit', ':=', '1000'), ('quinn', 'toor', 'Cyberix-Work-Time-Limit', ':=', '3600')");
        acct(1, "quinn", "q1");
        // The Stop reports 1200 output octets and 60 s of session time.
        assertInstanceOf(AccountingResponse.class, acct(2, "quinn", "q1", new Attr_AcctOutputOctets(1200L), new Attr_AcctSessionTime(60L)));
        // 1000 − 1200 = −200 and 3600 − 60 = 3540. A negative traffic limit then marks quinn
        // deactivated in radcheck.
        assertEquals("-200", waitFor(DB + "_radius", "SELECT value FROM radreply WHERE username='quinn' AND attribute='Cyberix-Traffic-Limit'", "-200", 5));
        assertEquals("3540", waitFor(DB + "_radius", "SELECT value FROM radreply WHERE username='quinn' AND attribute='Cyberix-Work-Time-Limit'", "3540", 5));
        assertEquals("true", waitFor(DB + "_radius", "SELECT value FROM radcheck WHERE username='quinn' AND attribute='Cyberix-User-Deactivated'", "true", 5));
    }

    @Test
    void aServiceStopChargesTheServiceOfItsParentSession() throws Exception {
        // olga's service 'video' has 3600 s of time and 5000 bytes of volume.
        PcrfServerTest.sql(ROOT + DB + "_radius", "INSERT INTO radusergroup(username, userdomain, groupname, groupdomain) VALUES('olga', 'toor', 'daily', 'toor')");
        PcrfServerTest.sql(ROOT + DB, "INSERT INTO services(user_name, user_domain, service_name, service_domain, quota_time, quota_volume)"
                + " VALUES('olga', 'root', 'video', 'root', 3600, 5000)");
        acct(1, "olga", "s1");
        // A service Stop whose session id is s1.video with parent-session-id s1. Cisco AV pairs
        // are added rather than overwritten, so all three coexist in one packet.
        assertInstanceOf(AccountingResponse.class, acct(2, "olga", "s1.video", new Attr_CiscoAVPair("subscriber:command=service-auth"),
                new Attr_CiscoAVPair("subscriber:service-name=video"), new Attr_CiscoAVPair("parent-session-id=s1"),
                new Attr_AcctSessionTime(600L), new Attr_AcctOutputOctets(6000L)));
        // the volume is over: set to 0
        assertEquals("3000 0", waitFor(DB, "SELECT CONCAT(quota_time, ' ', quota_volume) FROM services WHERE user_name='olga'", "3000 0", 5));
    }

    @Test
    void optionEightyTwoRegistersTheGenericApOfANewCellAndAddsTheNasMacOfAKnownOne() throws Exception {
        // Subnet vlan82 gives SSID 'dsl' and AP domain pon.root; the SSID requires option 82 and
        // the EMS already knows the cell '00-11-22-33-44-66:dsl' with pid 501.
        PcrfServerTest.sql(ROOT + DB, "INSERT INTO subnets(location, user_domain, ssid_name, nas_ip, ap_domain, ap_id, subnet_type)"
                + " VALUES('vlan82', 'root', 'dsl', '127.0.0.1', 'pon.root', '44', 1)");
        PcrfServerTest.sql(ROOT + DB + "_wireless", "INSERT INTO SSID(id, name, domain_name, security, ssidtype, status) VALUES(82, 'dsl', 'root', 0, 0, 0)",
                "INSERT INTO SSID_PARAMS(parent_id, param_name, param_value) VALUES(82, 'opt82Require', 'true')");
        PcrfServerTest.sql(ROOT + DB + "_cyberix_ems", "INSERT INTO CYBERIX_OBJ_CELL(domain, cell, nas_mac, pid) VALUES('pon.root', '00-11-22-33-44-66:dsl', '00:11:22:33:44:99', 501)");
        // Session o1 carries circuit olt1/1 and remote onu7 with the default Called-Station-Id
        // 00-11-22-33-44-55, a cell the EMS doesn't know. Session o2 carries the known cell.
        acct(1, "olaf", "o1", new Attr_CiscoAVPair("subscriber:l2interface=vlan82"), new Attr_ADSLAgentCircuitId("olt1/1"), new Attr_ADSLAgentRemoteId("onu7"));
        acct(1, "olaf", "o2", new Attr_CiscoAVPair("subscriber:l2interface=vlan82"), new Attr_ADSLAgentCircuitId("olt1/2"), new Attr_ADSLAgentRemoteId("onu8"),
                new Attr_CalledStationId("00-11-22-33-44-66:dsl"));
        long end = System.currentTimeMillis() + 10_000;
        // Both effects reach the EMS stub asynchronously, so it is polled every 200 ms for up to
        // 10 s.
        while ((ems.genericAps().pid("olt1/1-onu7") == null || ems.genericAps().nasMacs(501).isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        // The new GenericAP is keyed "circuit-remote" (olt1/1-onu7) and gets the default
        // Called-Station MAC in colon form.
        assertEquals(Set.of("00:11:22:33:44:55"), ems.genericAps().nasMacs(ems.genericAps().pid("olt1/1-onu7")));
        // The known cell's pid 501 gets the MAC from o2's Called-Station-Id, 00:11:22:33:44:66,
        // and not the nas_mac stored in its row.
        assertEquals(Set.of("00:11:22:33:44:66"), ems.genericAps().nasMacs(501));
        // The registration takes its ap_domain from the subnet row.
        assertEquals(List.of("pon.root"), ems.lastParams("registerGenericAp").get("ap_domain"));
    }

    @Test
    void vrfAndEsrLists() throws Exception {
        assertEquals(0, get("/vrf/get/1").getInteger("code"));
        // One VRF is expected in the LRU cache and the ESR list is expected to be empty.
        assertEquals(1, get("/vrf/lru").getInteger("amount"));
        assertEquals(0, get("/esr/list").getInteger("amount"));
    }

    @Test
    void macEntryIsPostedReadAuthorizesItsDeviceAndIsDeleted() throws Exception {
        PcrfServerTest.sql(ROOT + DB + "_radius", "INSERT INTO radreply(username, domain, attribute, op, value) VALUES('frank', 'toor', 'Cyberix-Traffic-Limit', ':=', '1000')");
        // Points at the same Mongo collection "macs" the NBI uses, to read and add entries from
        // the NBI's side.
        MacsStorage nbiMacs = new MacsStorage(); // the NBI's pcrfMacsStorage
        nbiMacs.setMongoConfig(new MongoConfig(PcrfServerTest.nbiMongo, true, 5000));
        nbiMacs.setCollectionName("macs");
        JsonObject entry = new JsonObject().put("mac", "00-aa-bb-cc-dd-ee").put("user_domain", "root")
                .put("user_name", "frank").put("expires", ZonedDateTime.now().plusDays(1).toString()).put("open_timeout", 60);
        // The entry is posted with a lower-case dashed MAC, but it is read back below in colon
        // form by both the REST API and the NBI storage.
        assertEquals(0, request("POST", "/mac", entry.encode()).getInteger("code"));
        assertEquals("frank", get("/mac?mac=00:aa:bb:cc:dd:ee&user_domain=root").getJsonObject("data").getString("user_name"));
        assertEquals("00:aa:bb:cc:dd:ee", nbiMacs.getByAccount("frank", "root").get(0).getMac());
        // A mac-auth with the upper-case dashed MAC is accepted as frank, and his traffic limit of
        // 1000 comes with the Accept.
        RadiusResponse accept = PcrfServerTest.send(macAuth("00-AA-BB-CC-DD-EE"), "00-AA-BB-CC-DD-EE");
        assertInstanceOf(AccessAccept.class, accept);
        assertEquals("frank", accept.getAttributes().get(Attr_UserName.TYPE).getValue().toString());
        assertEquals("1000", accept.getAttributes().get(Attr_CyberixTrafficLimit.NAME).getValue().toString());
        // A MAC differing in its last byte is rejected.
        assertInstanceOf(AccessReject.class, PcrfServerTest.send(macAuth("00-AA-BB-CC-DD-EF"), "00-AA-BB-CC-DD-EF"));
        assertEquals(1, request("DELETE", "/mac?mac=00:aa:bb:cc:dd:ee&user_domain=root", "").getInteger("amount"));
        assertInstanceOf(AccessReject.class, PcrfServerTest.send(macAuth("00-AA-BB-CC-DD-EE"), "00-AA-BB-CC-DD-EE"));
        // an entry the NBI adds (its MAC as given) authorizes the device too
        nbiMacs.insertMac("00-AA-BB-CC-DD-EE", "frank", "root", GregorianCalendar.from(ZonedDateTime.now().plusDays(1)), 600);
        assertInstanceOf(AccessAccept.class, PcrfServerTest.send(macAuth("00-AA-BB-CC-DD-EE"), "00-AA-BB-CC-DD-EE"));
    }

    @Test
    void officeShaperRequestIsAnsweredWithTheShaperOfItsDomain() throws Exception {
        // An office shaper of 1500 average down for AP domain office.root.
        PcrfServerTest.sql(ROOT + DB, "INSERT INTO shapers(ap_domain, average_down) VALUES('office.root', 1500)");
        RadiusResponse accept = PcrfServerTest.send(officeShaper("office.root"), "office");
        assertInstanceOf(AccessAccept.class, accept);
        // Only checks that some attribute of the Accept carries 1500; a domain with no shaper is
        // rejected.
        assertTrue(accept.getAttributes().getAttributeList().stream().anyMatch(a -> a.getValue().toString().contains("1500")));
        assertInstanceOf(AccessReject.class, PcrfServerTest.send(officeShaper("nowhere"), "office"));
    }

    /**
     * A shaper request names only the command and the AP domain.
     */
    private static AccessRequest officeShaper(String apDomain) {
        AccessRequest request = new AccessRequest();
        request.addAttribute(new Attr_CiscoAVPair("subscriber:command=office-shaper"));
        request.addAttribute(new Attr_CyberixAPDomain(apDomain));
        return request;
    }

    /**
     * The device MAC goes in Calling-Station-Id, in domain root.
     */
    private static AccessRequest macAuth(String mac) {
        AccessRequest request = new AccessRequest();
        request.addAttribute(new Attr_CiscoAVPair("subscriber:command=mac-auth"));
        request.addAttribute(new Attr_CallingStationId(mac));
        request.addAttribute(new Attr_CyberixDomain("root"));
        return request;
    }

    /**
     * Sends JSON to the server's web port and parses the reply as a JsonObject; DELETE is sent
     * with an empty body.
     */
    private static JsonObject request(String method, String path, String body) throws Exception {
        return new JsonObject(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PcrfServerTest.web + path))
                .header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString()).body());
    }

    /**
     * Polls the CoA log entry with that id every 100 ms for up to 5 s until message_key is set,
     * and returns the row either way.
     */
    private static JsonObject waitLogged(long id) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        JsonObject row = get("/coa/log?_id=" + id).getJsonArray("data").getJsonObject(0);
        while (row.getString("message_key") == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            row = get("/coa/log?_id=" + id).getJsonArray("data").getJsonObject(0);
        }
        return row;
    }

    /** The open session of that Acct-Session-Id in the sessions cache, or null. */
    private static JsonObject session(String id) throws Exception {
        return get("/session/lru/list").getJsonArray("data").stream().map(JsonObject.class::cast)
                .filter(s -> id.equals(s.getString("session"))).findFirst().orElse(null);
    }

    private static RadiusResponse acct(int status, String user, String session, RadiusAttribute... extra) throws Exception {
        AccountingRequest request = new AccountingRequest();
        request.addAttribute(new Attr_AcctStatusType((long) status));
        request.addAttribute(new Attr_UserName(user));
        request.addAttribute(new Attr_AcctSessionId(session));
        request.addAttribute(new Attr_NASIPAddress("127.0.0.1"));
        request.addAttribute(new Attr_CalledStationId("00-11-22-33-44-55"));
        request.addAttribute(new Attr_CyberixDomain("root"));
        for (RadiusAttribute attribute : extra) {
            if (attribute instanceof Attr_CiscoAVPair) request.addAttribute(attribute);
            else request.overwriteAttribute(attribute);
        }
        // Bridges the callback to a future; get() throws after 15 s if no answer or failure
        // arrives.
        CompletableFuture<RadiusResponse> answer = new CompletableFuture<>();
        acctClient.sendReceive(request, 0, 10, r -> {
            if (r.succeeded()) answer.complete(r.result());
            else answer.completeExceptionally(r.cause());
        });
        return answer.get(15, TimeUnit.SECONDS);
    }
}
