/*
 * Builds eight MariaDB databases named getradiusdata_* from SQL scripts and adds fixture rows. It
 * also starts an in-memory Mongo, an EMS stub and the NbiServer in-process, then runs the
 * radius-data loaders through a RadiusNbiClient logged in as a seeded user. Everything the server
 * needs comes from system properties, so all of them are set before NbiServer starts. The first
 * test chains the loaders: the link map and the AP list from earlier loaders feed the later filter
 * and load calls. The second test runs a second JVM against the start lock, and teardown stops the
 * services and drops the databases.
 */
package org.cyberix.softwlc.getradiusdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.bson.Document;
import org.cyberix.radius.nbi.NbiServer;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.response.geo.list.xsd.NbiGeoApListItem;
import org.cyberix.softwlc.ems.stub.EmsStubServer;
import org.cyberix.softwlc.getradiusdata.bts.ApLoader;
import org.cyberix.softwlc.getradiusdata.bts.ApWrlLoader;
import org.cyberix.softwlc.getradiusdata.bts.EsrWrlLoader;
import org.cyberix.softwlc.getradiusdata.bts.GenericApWrlLoader;
import org.cyberix.softwlc.getradiusdata.bts.WrlCell;
import org.cyberix.softwlc.getradiusdata.links.ApLinkLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The loaders against NbiServer started in-process on seeded databases (getradiusdata_*), as
 * nbi-client's RadiusNbiClientTest starts it.
 */
class LoadersTest {
    /**
     * Server URL without a database; execute appends the user and allowMultiQueries parameters, so
     * no database-specific query string may go here.
     */
    private static final String URL = "jdbc:mariadb://127.0.0.1:3306/";
    /**
     * Each pair is a database suffix and its schema script. Plain paths resolve against the
     * working directory, while a "classpath:" prefix reads a test resource instead.
     */
    private static final String[][] DATABASES = {
        {"radius", "../db/radius.sql"}, {"cyberix_ems", "../db/cyberix_ems.sql"}, {"wireless", "../db/wireless.sql"},
        {"logs", "../db/logs.sql"}, {"cyberix_auth_service", "../db/cyberix_auth_service.sql"},
        {"portal", "classpath:db/portal.sql"}, {"pcrf", "../026_hazelcast/src/main/resources/db/migrations/V1__pcrf.sql"},
        {"ott", "../db/ott.sql"}};
    /**
     * Parallel to DATABASES: KEYS[i] receives the URL of the database built from DATABASES[i], so
     * both arrays must keep the same order and length.
     */
    private static final String[] KEYS = {"db.radius.url", "db.ems.url", "db.wireless.url", "db.logs.url", "db.auth.url",
        "db.portal.url", "db.pcrf.url", "db.ott.url"};

    /**
     * Shared by both tests; created once in start and released in stop.
     */
    private static MongoServer mongo;
    private static EmsStubServer ems;
    private static NbiServer server;
    private static RadiusNbiClient client;

    @BeforeAll
    static void start() throws Exception {
        // Per database: drop and recreate it, run its script, then publish its URL under the
        // matching key.
        for (int i = 0; i < DATABASES.length; i++) {
            String db = "getradiusdata_" + DATABASES[i][0];
            // Drop and create go in one execute call, which relies on allowMultiQueries.
            execute(URL, "DROP DATABASE IF EXISTS " + db + "; CREATE DATABASE " + db);
            String location = DATABASES[i][1];
            // substring(10) removes the ten characters of "classpath:", so
            // "classpath:db/portal.sql" is read as resource "/db/portal.sql".
            execute(URL + db, location.startsWith("classpath:")
                    ? new String(LoadersTest.class.getResourceAsStream("/" + location.substring(10)).readAllBytes(),
                            StandardCharsets.UTF_8)
                    : Files.readString(Path.of(location)));
            System.setProperty(KEYS[i], URL + db);
        }
        // The replica URL points at the same radius database as the primary.
        System.setProperty("db.radius.replica.url", URL + "getradiusdata_radius");
        // region ids: a.root 11, b.root 22 (c.b.root inherits it), root none; AP 5 has its own; ESR 8
        // (esrmode 1) and 9 (esrmode 0) stand at the IP of the OTT links
        execute(URL + "getradiusdata_cyberix_ems", "INSERT INTO DOMAINS (id, parentId, name, fullName) VALUES"
                + " (1, 0, 'root', 'root'), (2, 1, 'a', 'a.root'), (3, 1, 'b', 'b.root'), (4, 3, 'c', 'c.b.root');"
                + " INSERT INTO DOMAIN_PARAMS (domain_id, param_name, param_value) VALUES (2, 'region_id', '11'),"
                + " (3, 'region_id', '22');"
                + " INSERT INTO CYBERIX_OBJ_GEO (pid, mac, ip, type, domain, regionId, esrmode, startTime) VALUES"
                + " (1, 'aa:bb:cc:00:00:01', '10.0.0.1', 'WEP', 'toor.a', NULL, 0, NOW()),"
                + " (2, 'aa:bb:cc:00:00:02', '', 'WOP', 'toor.b.c', '0', 0, NOW()),"
                + " (3, 'aa:bb:cc:00:00:03', '10.0.0.3', 'GenericAp', 'toor.a', NULL, 0, NOW()),"
                + " (4, 'aa:bb:cc:00:00:04', '10.0.0.4', 'WB', 'toor', NULL, 0, NOW()),"
                + " (5, 'aa:bb:cc:00:00:05', '10.0.0.5', 'WB', 'toor', '5', 0, NOW()),"
                + " (8, 'aa:bb:cc:00:00:08', '10.0.0.8', 'ESR', 'toor.a', NULL, 1, NOW()),"
                + " (9, 'aa:bb:cc:00:00:09', '10.0.0.8', 'ESR', 'toor.a', NULL, 0, NOW());"
                + " INSERT INTO CYBERIX_MAIN_TREE (id, pid, ename, etype) VALUES (7, 0, 'a', 'NODE'), (8, 7, 'esr8', 'ESR'),"
                + " (9, 7, 'esr9', 'ESR');"
                + " INSERT INTO CYBERIX_OBJ_PROP (pid, ename, evalue) VALUES (7, 'Domain', 'a.root'), (8, 'IpAddress', '10.0.0.8'),"
                + " (9, 'IpAddress', '10.0.0.8');"
                + " INSERT INTO CYBERIX_OBJ_CELL (domain, cell, nas_mac, pid) VALUES ('toor.a', 'cell3', 'aa-bb-cc-00-00-33', 3)");
        execute(URL + "getradiusdata_ott", "INSERT INTO xauth (ipsec_login, ipsec_pass, mac, esr_ip, ap_domain) VALUES"
                + " ('s1', 'p', 'aa:bb:cc:00:00:81', '10.0.0.8', 'a.root'), ('s2', 'p', 'aa:bb:cc:00:00:82', '10.0.0.8', 'a.root')");
        // SSID 1 links a MAC, a domain and the string 'not a key!'. The link test expects only the
        // first two keys, and voice, having no link rows, appears nowhere.
        execute(URL + "getradiusdata_wireless", "INSERT INTO SSID (id, name, domain_name, status) VALUES (1, 'guest', 'root', 0),"
                + " (2, 'voice', 'root', 0);"
                + " INSERT INTO SSID_PARAMS (parent_id, param_name, param_value) VALUES (1, 'status', 'up'), (1, 'vlanid', '100');"
                + " INSERT INTO SSID_LINK (ssid_id, nas_ip) VALUES (1, 'aa:bb:cc:00:00:01'), (1, 'b.root'), (1, 'not a key!')");
        // These credentials match the "ann"/"secret" login the client uses below.
        execute(URL + "getradiusdata_cyberix_auth_service", "INSERT INTO radcheck (username, attribute, op, value) VALUES"
                + " ('ann', 'Cleartext-Password', ':=', 'secret');"
                + " INSERT INTO radreply (username, attribute, op, value) VALUES ('ann', 'Cyberix-Domain', '+=', 'root')");
        System.setProperty("db.user", "root");
        System.setProperty("db.password", "");
        System.setProperty("nbi.conf.dir", Paths.get("../012_nbi/src/main/resources/conf").toAbsolutePath().toString());
        // bind() picks the port, which is read back to build the URI.
        mongo = new MongoServer(new MemoryBackend());
        String mongoUri = "mongodb://127.0.0.1:" + mongo.bind().getPort();
        System.setProperty("mongo.pcrf.uri", mongoUri + "/pcrf");
        // The client only seeds the shapers collection and is closed before any server starts.
        try (MongoClient mongoClient = MongoClients.create(mongoUri)) {
            // the SSID shapers of AP domain a.root: guest has VLAN 100, voice none
            mongoClient.getDatabase("pcrf").getCollection("shapers").insertOne(Document.parse("{ap_domain: 'a.root',"
                    + " ssid_shaper_list: {guest: {ssid_name: 'guest', ssid_domain: 'root'},"
                    + " voice: {ssid_name: 'voice', ssid_domain: 'root'}}}"));
        }
        System.setProperty("mongo.wificab.uri", mongoUri + "/wificab");
        System.setProperty("cyberix.softwlc.nbi.test", "true");
        // The EMS stub must be up first, because its port goes into ems.nbi.port before NbiServer
        // starts.
        ems = new EmsStubServer(freePort(), "127.0.0.1").start();
        System.setProperty("ems.nbi.port", String.valueOf(ems.getPort()));
        server = new NbiServer("127.0.0.1", freePort()).start();
        // Login as ann from the radcheck row, with the WSDL path of the in-process server.
        client = new RadiusNbiClient(new URL("http://127.0.0.1:" + server.getPort()
                + "/axis2/services/RadiusNbiService?wsdl"), "ann", "secret", LogManager.getLogger(LoadersTest.class), 5000, 30000);
    }

    @AfterAll
    static void stop() throws Exception {
        // Stopped in reverse order of start; the databases are dropped last, once nothing uses
        // them.
        server.stop();
        ems.stop();
        mongo.shutdownNow();
        for (String[] db : DATABASES) {
            execute(URL, "DROP DATABASE IF EXISTS getradiusdata_" + db[0]);
        }
    }

    @Test
    void loadersBuildTheCellsOfTheLinkedAps() {
        // page size 1 grows to 2 after two pages, so the third link comes as page 2 of size 2
        Map<String, Set<String>> links = new ApLinkLoader(client, 1, 2).load(null);
        // The colon MAC becomes upper case without separators, while the domain key passes through
        // unchanged.
        assertEquals(Map.of("AABBCC000001", Set.of("guest"), "b.root", Set.of("guest")), links);

        // AP 4 (root, no region id up the tree) is skipped; AP 2's blank IP becomes 127.0.0.1
        List<NbiGeoApListItem> bts = new ApLoader(client, true).load("");
        // A List is compared, so order by EMS id is part of the check, not just membership.
        assertEquals(List.of("1 11 10.0.0.1", "2 22 127.0.0.1", "3 11 10.0.0.3", "5 5 10.0.0.5", "8 11 10.0.0.8",
                "9 11 10.0.0.8"), bts.stream().map(ap -> ap.getEmsId() + " " + ap.getRegionId() + " " + ap.getIp())
                        .collect(Collectors.toList()));

        // Only APs 1 and 2 yield cells. Each cell name is the dash-separated MAC plus ":" and the
        // linked SSID name.
        ApWrlLoader apWrl = new ApWrlLoader(client, links);
        assertEquals(Set.of("1 AABBCC000001 AA-BB-CC-00-00-01:guest 11", "2 AABBCC000002 AA-BB-CC-00-00-02:guest 22"),
                cells(apWrl.load(apWrl.filter(bts))));
        // ESR 8's two stations times the one SSID VLAN of its domain; ESR 9 is not in ESR mode
        EsrWrlLoader esrWrl = new EsrWrlLoader(client);
        assertEquals(Set.of("8 AABBCC000081 NODE.8.100 11", "8 AABBCC000082 NODE.8.100 11"),
                cells(esrWrl.load(esrWrl.filter(bts))));
        GenericApWrlLoader generic = new GenericApWrlLoader(client);
        List<NbiGeoApListItem> genericAps = generic.filter(bts);
        // The result of this first load is discarded on purpose; only the repeat is compared.
        generic.load(genericAps);
        // a second load gives the same cells, not twice as many
        assertEquals(List.of("3 AABBCC000033 cell3 11"), generic.load(genericAps).stream()
                .map(LoadersTest::cell).collect(Collectors.toList()));
    }

    @Test
    void aSecondStartIsRefused() throws Exception {
        // Must be false in this JVM before the child runs, so that only the child's result shows
        // the program as started.
        assertFalse(StartFileLock.isStarted());
        // The child uses the same java binary and classpath so it sees the same StartFileLock;
        // inheritIO shows its output in the test log.
        Process second = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), SecondStart.class.getName()).inheritIO().start();
        // Exit code 3 means the child found the program started, while 0 would mean it did not.
        assertEquals(3, second.waitFor());
    }

    /** A second process of the program: exits 3 when it finds the program started. */
    static class SecondStart {
        public static void main(String[] args) {
            // The exit code is the only result the parent reads.
            System.exit(StartFileLock.isStarted() ? 3 : 0);
        }
    }

    /**
     * Collecting to a Set makes the check order-free but would also hide duplicate cells.
     */
    private static Set<String> cells(List<WrlCell> cells) {
        return cells.stream().map(LoadersTest::cell).collect(Collectors.toSet());
    }

    private static String cell(WrlCell cell) {
        // Format "id mac cell regionId", e.g. "3 AABBCC000033 cell3 11".
        return cell.getId() + " " + cell.getMac() + " " + cell.getCell() + " " + cell.getRegionId();
    }

    private static void execute(String url, String sql) throws SQLException {
        // allowMultiQueries lets a whole script of semicolon-separated statements run in one
        // execute; the user is root with no password in the URL.
        try (Connection connection = DriverManager.getConnection(url + "?user=root&allowMultiQueries=true");
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS pick a free port. The socket is closed before the number is used, so
        // the port is only likely, not certainly, still free.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
