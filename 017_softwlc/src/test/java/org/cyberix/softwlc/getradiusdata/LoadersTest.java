package org.cyberix.softwlc.getradiusdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import org.cyberix.radius.nbi.NbiServer;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.response.geo.list.xsd.NbiGeoApListItem;
import org.cyberix.softwlc.ems.stub.EmsStubServer;
import org.cyberix.softwlc.getradiusdata.bts.ApWrlLoader;
import org.cyberix.softwlc.getradiusdata.bts.GenericApWrlLoader;
import org.cyberix.softwlc.getradiusdata.bts.WrlCell;
import org.cyberix.softwlc.getradiusdata.links.ApLinkLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The loaders against NbiServer started in-process on seeded databases (getradiusdata_*), as
 * nbi-client's RadiusNbiClientTest starts it.
 */
class LoadersTest {
    private static final String URL = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String[][] DATABASES = {
        {"radius", "../db/radius.sql"}, {"cyberix_ems", "../db/cyberix_ems.sql"}, {"wireless", "../db/wireless.sql"},
        {"logs", "../db/logs.sql"}, {"cyberix_auth_service", "../db/cyberix_auth_service.sql"},
        {"portal", "classpath:db/portal.sql"}, {"pcrf", "../026_hazelcast/src/main/resources/db/migrations/V1__pcrf.sql"},
        {"ott", "../db/ott.sql"}};
    private static final String[] KEYS = {"db.radius.url", "db.ems.url", "db.wireless.url", "db.logs.url", "db.auth.url",
        "db.portal.url", "db.pcrf.url", "db.ott.url"};

    private static MongoServer mongo;
    private static EmsStubServer ems;
    private static NbiServer server;
    private static RadiusNbiClient client;

    @BeforeAll
    static void start() throws Exception {
        for (int i = 0; i < DATABASES.length; i++) {
            String db = "getradiusdata_" + DATABASES[i][0];
            execute(URL, "DROP DATABASE IF EXISTS " + db + "; CREATE DATABASE " + db);
            String location = DATABASES[i][1];
            execute(URL + db, location.startsWith("classpath:")
                    ? new String(LoadersTest.class.getResourceAsStream("/" + location.substring(10)).readAllBytes(),
                            StandardCharsets.UTF_8)
                    : Files.readString(Path.of(location)));
            System.setProperty(KEYS[i], URL + db);
        }
        System.setProperty("db.radius.replica.url", URL + "getradiusdata_radius");
        execute(URL + "getradiusdata_cyberix_ems", "INSERT INTO DOMAINS (id, parentId, name, fullName) VALUES"
                + " (1, 0, 'root', 'root'), (2, 1, 'a', 'a.root'), (3, 1, 'b', 'b.root');"
                + " INSERT INTO CYBERIX_OBJ_CELL (domain, cell, nas_mac, pid) VALUES ('toor.a', 'cell3', 'aa-bb-cc-00-00-33', 3)");
        execute(URL + "getradiusdata_wireless", "INSERT INTO SSID (id, name, domain_name, status) VALUES (1, 'guest', 'root', 0);"
                + " INSERT INTO SSID_PARAMS (parent_id, param_name, param_value) VALUES (1, 'status', 'up');"
                + " INSERT INTO SSID_LINK (ssid_id, nas_ip) VALUES (1, 'aa:bb:cc:00:00:01'), (1, 'b.root'), (1, 'not a key!')");
        execute(URL + "getradiusdata_cyberix_auth_service", "INSERT INTO radcheck (username, attribute, op, value) VALUES"
                + " ('ann', 'Cleartext-Password', ':=', 'secret');"
                + " INSERT INTO radreply (username, attribute, op, value) VALUES ('ann', 'Cyberix-Domain', '+=', 'root')");
        System.setProperty("db.user", "root");
        System.setProperty("db.password", "");
        System.setProperty("nbi.conf.dir", Paths.get("../012_nbi/src/main/resources/conf").toAbsolutePath().toString());
        mongo = new MongoServer(new MemoryBackend());
        String mongoUri = "mongodb://127.0.0.1:" + mongo.bind().getPort();
        System.setProperty("mongo.pcrf.uri", mongoUri + "/pcrf");
        System.setProperty("mongo.wificab.uri", mongoUri + "/wificab");
        System.setProperty("cyberix.softwlc.nbi.test", "true");
        ems = new EmsStubServer(freePort(), "127.0.0.1").start();
        System.setProperty("ems.nbi.port", String.valueOf(ems.getPort()));
        server = new NbiServer("127.0.0.1", freePort()).start();
        client = new RadiusNbiClient(new URL("http://127.0.0.1:" + server.getPort()
                + "/axis2/services/RadiusNbiService?wsdl"), "ann", "secret", LogManager.getLogger(LoadersTest.class), 5000, 30000);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        ems.stop();
        mongo.shutdownNow();
        for (String[] db : DATABASES) {
            execute(URL, "DROP DATABASE IF EXISTS getradiusdata_" + db[0]);
        }
    }

    @Test
    void loadersBuildTheCellsOfTheLinkedAps() {
        // page size 1 grows to 2: three links over pages 1, 2 and 3
        Map<String, Set<String>> links = new ApLinkLoader(client, 1, 2).load(null);
        assertEquals(Map.of("AABBCC000001", Set.of("guest"), "b.root", Set.of("guest")), links);

        // the AP list as ApLoader returns it (NBI cannot yet send a non-empty one, see the report)
        List<NbiGeoApListItem> bts = List.of(ap(1, "aa:bb:cc:00:00:01", "WEP", "a.root", "11"),
                ap(2, "aa:bb:cc:00:00:02", "WOP", "b.root", "22"), ap(3, "aa:bb:cc:00:00:03", "GenericAp", "a.root", "5"));
        ApWrlLoader apWrl = new ApWrlLoader(client, links);
        assertEquals(Set.of("1 AA-BB-CC-00-00-01:guest 11", "2 AA-BB-CC-00-00-02:guest 22"), cells(apWrl.load(apWrl.filter(bts))));

        GenericApWrlLoader generic = new GenericApWrlLoader(client);
        List<NbiGeoApListItem> genericAps = generic.filter(bts);
        generic.load(genericAps);
        // a second load gives the same cells, not twice as many
        assertEquals(List.of("3 AABBCC000033 5"), generic.load(genericAps).stream()
                .map(c -> c.getId() + " " + c.getMac() + " " + c.getRegionId()).collect(Collectors.toList()));
    }

    @Test
    void aSecondStartIsRefused() {
        assertFalse(StartFileLock.isStarted());
        assertTrue(StartFileLock.isStarted());
    }

    private static NbiGeoApListItem ap(int emsId, String mac, String type, String domain, String regionId) {
        NbiGeoApListItem item = new NbiGeoApListItem();
        item.setEmsId(emsId);
        item.setMac(mac);
        item.setType(type);
        item.setDomain(domain);
        item.setRegionId(regionId);
        return item;
    }

    private static Set<String> cells(List<WrlCell> cells) {
        return cells.stream().map(c -> c.getId() + " " + c.getCell() + " " + c.getRegionId()).collect(Collectors.toSet());
    }

    private static void execute(String url, String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url + "?user=root&allowMultiQueries=true");
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
