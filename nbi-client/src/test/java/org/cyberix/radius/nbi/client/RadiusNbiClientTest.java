/*
 * Runs the NBI service end to end and checks that calls made through RadiusNbiClient answer.
 * Before all tests it recreates each database in DATABASES from its SQL script, seeds domains and
 * users, and points system properties at them. It then starts an in-memory MongoDB, the EMS stub
 * and NbiServer in that order, since later ones are given earlier ones' addresses. Each test gets
 * a port with a login and password and asserts on codes and contents, sometimes after inserting
 * rows. After all tests the servers stop and the databases are dropped.
 */
package org.cyberix.radius.nbi.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.radius.nbi.NbiServer;
import org.cyberix.radius.nbi.RadiusNbiServicePortType;
import org.cyberix.radius.nbi.object.ems.aplist.xsd.GetGeoObjectListRequest;
import org.cyberix.radius.nbi.object.ems.aplist.xsd.NbiDomainFilter;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameter;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.cyberix.softwlc.ems.stub.EmsStubServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The service end to end: NbiServer (Tomcat + AxisServlet) in-process on its databases
 * (nbi_client_*), an in-memory MongoDB and the EMS stand-in, called through RadiusNbiClient.
 */
class RadiusNbiClientTest {
    /**
     * The server root without a database; a database name and query parameters are appended for
     * each connection.
     */
    private static final String URL = "jdbc:mariadb://127.0.0.1:3306/";
    /**
     * Pairs of database name and SQL script. A plain path is read from the file system relative to
     * the working directory; a "classpath:" path is read from the test resources.
     */
    private static final String[][] DATABASES = {
        {"radius", "../db/radius.sql"}, {"cyberix_ems", "../db/cyberix_ems.sql"}, {"wireless", "../db/wireless.sql"},
        {"logs", "../db/logs.sql"}, {"cyberix_auth_service", "../db/cyberix_auth_service.sql"},
        {"portal", "classpath:db/portal.sql"}, {"pcrf", "../026_hazelcast/src/main/resources/db/migrations/V1__pcrf.sql"},
        {"ott", "../db/ott.sql"}};
    /**
     * Keys in the same order as DATABASES: KEYS[i] receives the URL of the database built from
     * DATABASES[i], so the two arrays must stay aligned.
     */
    private static final String[] KEYS = {"db.radius.url", "db.ems.url", "db.wireless.url", "db.logs.url", "db.auth.url",
        "db.portal.url", "db.pcrf.url", "db.ott.url"};
    private static final Logger LOG = LogManager.getLogger(RadiusNbiClientTest.class);

    private static MongoServer mongo;
    private static EmsStubServer ems;
    private static NbiServer server;
    private static URL wsdl;

    @BeforeAll
    static void start() throws Exception {
        // Each database is dropped first, so leftovers from a run that stopped halfway don't reach
        // the next run.
        for (int i = 0; i < DATABASES.length; i++) {
            // The prefix keeps the test databases apart from others on the same server; radius
            // becomes nbi_client_radius.
            String db = "nbi_client_" + DATABASES[i][0];
            execute(URL, "DROP DATABASE IF EXISTS " + db + "; CREATE DATABASE " + db);
            String location = DATABASES[i][1];
            // substring(10) strips the "classpath:" prefix, so "classpath:db/portal.sql" is loaded
            // as the resource "/db/portal.sql"; the whole script runs in one multi-statement
            // execute.
            execute(URL + db, location.startsWith("classpath:")
                    ? new String(RadiusNbiClientTest.class.getResourceAsStream("/" + location.substring(10)).readAllBytes(),
                            StandardCharsets.UTF_8)
                    : Files.readString(Path.of(location)));
            System.setProperty(KEYS[i], URL + db);
        }
        // The replica URL points at the same radius database, so both URLs see the same rows.
        System.setProperty("db.radius.replica.url", URL + "nbi_client_radius");
        // Seeds a two-level domain tree, root and a child whose fullName is hotel.root; the tests
        // address that full name.
        execute(URL + "nbi_client_cyberix_ems", "INSERT INTO DOMAINS (id, parentId, name, fullName) VALUES"
                + " (1, 0, 'root', 'root'), (2, 1, 'hotel', 'hotel.root')");
        // Seeds two RADIUS users: ann with a cleartext password, and old with a password plus an
        // expires attribute. callersWithoutRightsAreRefused expects old to pass getVersion but get
        // a non-zero code from retrieveDomain.
        execute(URL + "nbi_client_cyberix_auth_service", "INSERT INTO radcheck (username, attribute, op, value) VALUES"
                + " ('ann', 'Cleartext-Password', ':=', 'secret'), ('old', 'Cleartext-Password', ':=', 'pw'),"
                + " ('old', 'Cyberix-User-Expires', ':=', '1000');"
                + " INSERT INTO radreply (username, attribute, op, value) VALUES ('ann', 'Cyberix-Domain', '+=', 'root'),"
                + " ('old', 'Cyberix-Domain', '+=', 'root')");
        // These credentials apply to every database the server opens; they match the root user
        // without a password that the helpers connect with.
        System.setProperty("db.user", "root");
        System.setProperty("db.password", "");
        // The configuration directory is made absolute, so it resolves the same whatever the
        // server's working directory is.
        System.setProperty("nbi.conf.dir", Paths.get("../012_nbi/src/main/resources/conf").toAbsolutePath().toString());
        // bind() puts the in-memory server on a free port; both Mongo URIs point at it with
        // different database names.
        mongo = new MongoServer(new MemoryBackend());
        String mongoUri = "mongodb://127.0.0.1:" + mongo.bind().getPort();
        System.setProperty("mongo.pcrf.uri", mongoUri + "/pcrf");
        System.setProperty("mongo.wificab.uri", mongoUri + "/wificab");
        System.setProperty("cyberix.softwlc.nbi.test", "true");
        // The EMS stub must run before its port can be published, and NbiServer is created only
        // after that property is set.
        ems = new EmsStubServer(freePort(), "127.0.0.1").start();
        System.setProperty("ems.nbi.port", String.valueOf(ems.getPort()));
        server = new NbiServer("127.0.0.1", freePort()).start();
        // The WSDL of the Axis2 service on the server's chosen port; every client in the tests
        // reads it.
        wsdl = new URL("http://127.0.0.1:" + server.getPort() + "/axis2/services/RadiusNbiService?wsdl");
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops the servers in reverse order of start, then drops each nbi_client_ database.
        server.stop();
        ems.stop();
        mongo.shutdownNow();
        for (String[] db : DATABASES) {
            execute(URL, "DROP DATABASE IF EXISTS nbi_client_" + db[0]);
        }
    }

    private static RadiusNbiServicePortType port(String login, String password) throws Exception {
        // Builds a new client and port per call, with a 5000 ms connect and a 30000 ms request
        // timeout; the login and password go into every request's security header.
        return new RadiusNbiClient(wsdl, login, password, LOG, 5000, 30000).getPort();
    }

    @Test
    void oneOperationOfEachFamilyAnswers() throws Exception {
        RadiusNbiServicePortType port = port("ann", "secret");
        // Code 0 from one operation of each family shows the credentials, databases and config all
        // work; the domain lookup also checks that the seeded fullName comes back.
        assertOk(port.getVersion());
        assertOk(port.retrieveRadiusUserAttrList());
        assertOk(port.retrieveTariffAttrList());
        assertEquals("hotel.root", port.retrieveDomain("hotel.root").getResponse().getName());
        assertOk(port.getTreeObjectList("hotel.root"));
        assertOk(port.getVrfList());
        assertOk(port.retrievePortalList(null));
        assertOk(port.retrieveTodayUsersCount(null, "hotel.root"));
        // the SSID family, with the audit row in LOGS
        assertOk(port.createSSID("guest", "hotel.root", "lobby", List.of(parameter("Security_Type", "0"),
                parameter("VAP_Status", "up"), parameter("Radio", "ALL"))));
        // createSSID is expected to leave an audit row for the SSID name and domain in the logs
        // database.
        assertTrue(query("SELECT COUNT(*) FROM LOGS WHERE SUB_NAME = 'guest' AND SUB_DOMAIN = 'hotel.root'") > 0);
    }

    @Test
    void theOperationsOfTheReportsAnswer() throws Exception {
        RadiusNbiServicePortType port = port("ann", "secret");
        // One accounting session inside the window: it starts at 10:10 and lasts 60 s.
        execute(URL + "nbi_client_radius", "INSERT INTO radacct (acctsessionid, acctuniqueid, username, domain,"
                + " nasipaddress, acctstarttime, acctsessiontime, acctinputoctets, acctoutputoctets, callingstationid,"
                + " acctapdomain) VALUES ('s1', 'u1', 'bob', 'hotel.root', '10.0.0.1', '2024-05-01 10:10:00', 60, 100,"
                + " 200, 'aa-bb-cc-dd-ee-ff', 'toor.letoh')");
        NbiParameterArray params = new NbiParameterArray();
        // A window from 10:00 to 12:00 with step 3600 s gives 7200 / 3600 = 2 buckets, which the
        // item count below checks.
        params.getParameter().addAll(List.of(parameter("from", "2024-05-01 10:00:00"), parameter("to", "2024-05-01 12:00:00"),
                parameter("step", "3600"), parameter("client_type", "hotspot"), parameter("filter_ap_domain", "hotel.root")));
        XMLGregorianCalendar from = DatatypeFactory.newInstance().newXMLGregorianCalendar("2024-05-01T10:00:00");
        XMLGregorianCalendar to = DatatypeFactory.newInstance().newXMLGregorianCalendar("2024-05-01T12:00:00");

        assertEquals(2, assertOk(port.retrieveTimeStatistic("TOTAL_SESSION_TIME_STAT", params, "en")).getResponse().getItem().size());
        assertOk(port.getRadiusKeyValueDiagram("hotel.root", from, to, "TOP_TOTAL_SESSIONS_BY_APDOMAIN", params));
        assertOk(port.getRadiusCountValue("hotel.root", from, to, "TOTAL_TRAFFIC", params));
        // An unknown statistic name is expected to come back as code 65, not as a fault.
        assertEquals(65, port.getRadiusCountValue("hotel.root", from, to, "NO_SUCH_STAT", params).getCode());
        assertOk(port.retrieveApSuccessAuthUsersStats(params));
        long start = from.toGregorianCalendar().getTimeInMillis();
        // Three access points, ap-1 in hotel.root, ap-2 in sub.hotel.root and ap-3 in root, plus a
        // device with cpu samples at 0, 60 and 700 seconds after the window start.
        ems.nbi().network().addAccessPoint("hotel.root", "ap-1", "WEP-2ac", true, 4, "guest")
                .addAccessPoint("sub.hotel.root", "ap-2", "WEP-2ac", false, 0, "guest")
                .addAccessPoint("root", "ap-3", "WOP", true, 1, "guest")
                .addDevice("hotel.root", "esr1", "aa:bb:cc:dd:ee:01", "10.0.0.2").addSample("esr1", "cpu", start, 1.0)
                .addSample("esr1", "cpu", start + 60_000, 2.0).addSample("esr1", "cpu", start + 700_000, 4.0);
        // Expects 2: ap-1 and ap-2 count, the subdomain included, while root's ap-3 is left out.
        assertEquals(2, assertOk(port.getAllWifiNetworkInfo("hotel.root")).getApCount());
        // With step 600 s the samples at 0 and 60 s share the first bucket, averaging (1.0 + 2.0)
        // / 2 = 1.5, and the 700 s sample alone gives 4.0.
        assertEquals("[1.5, 4.0]", assertOk(port.retrieveMesAndEsrStatistic("hotel.root", from, to, 600, params))
                .getMesEsrDeviceItemsArray().getMesEsrDeviceItems().get(0).getRrdTaskArray().getRrdTasks().get(0)
                .getTaskRrdDataArray().getRrdUnits().stream().map(unit -> unit.getValue()).collect(Collectors.toList()).toString());
        // One SSID row for the two list calls: V4 is checked by its description, V2 by its name.
        execute(URL + "nbi_client_wireless", "INSERT INTO SSID (name, domain_name, descr, create_date) VALUES"
                + " ('hall', 'hotel.root', 'lobby', '2024-05-01 09:00:00')");
        assertEquals("lobby", assertOk(port.retrieveSSIDListV4("hall", "hotel.root", 10, 1, "name", "ASC"))
                .getSsids().getItem().get(0).getDescr());
        assertEquals("hall", assertOk(port.retrieveSSIDListV2("hall", "hotel.root", 10, 1, "name", "ASC"))
                .getSsids().getItem().get(0).getName());
        // The geo rows are stored with domain 'toor.letoh'; the filter below names hotel.root with
        // nested set and still expects both rows back.
        execute(URL + "nbi_client_cyberix_ems", "INSERT INTO CYBERIX_OBJ_GEO (pid, name, mac, type, domain, startTime) VALUES"
                + " (1, 'ap1', 'aa:bb:cc:00:00:01', 'WEP', 'toor.letoh', '2024-05-01 09:00:00'),"
                + " (2, 'ap2', 'aa:bb:cc:00:00:02', 'WEP', 'toor.letoh', '2024-05-01 09:30:00')");
        GetGeoObjectListRequest geo = new GetGeoObjectListRequest();
        NbiDomainFilter domain = new NbiDomainFilter();
        domain.setName("hotel.root");
        domain.setNested(true);
        geo.getDomains().add(domain);
        // Start times are compared as instants, so the stored 09:00 and 09:30 must come back as
        // UTC; sorting makes the check independent of row order.
        assertEquals("[ap1 2024-05-01T09:00:00Z, ap2 2024-05-01T09:30:00Z]",
                assertOk(port.getGeoObjectsList(geo)).getPortion().getItems().stream()
                        .map(ap -> ap.getName() + " " + ap.getStartTime().toGregorianCalendar().toInstant()).sorted().collect(Collectors.toList()).toString());
        assertOk(port.getDomainShaperMerged("hotel.root"));
        assertOk(port.sorm3RetrieveAllSsidLinkList(100, 1, null));
    }

    @Test
    void callersWithoutRightsAreRefused() throws Exception {
        // An unknown login and a wrong password must both be refused with a SOAP fault, even on
        // the simplest call.
        assertThrows(SOAPFaultException.class, () -> port("nobody", "secret").getVersion());
        assertThrows(SOAPFaultException.class, () -> port("ann", "wrong").getVersion());
        // The user old gets past authentication, yet retrieveDomain must answer with a non-zero
        // code.
        RadiusNbiServicePortType expired = port("old", "pw");
        assertOk(expired.getVersion());
        assertTrue(expired.retrieveDomain("hotel.root").getCode() != 0);
    }

    private static NbiParameter parameter(String name, String value) {
        NbiParameter parameter = new NbiParameter();
        parameter.setName(name);
        parameter.setValue(value);
        return parameter;
    }

    /**
     * Fails with the response's detail as the message when the code is not 0, and returns the
     * response so calls can chain on it.
     */
    private static <T extends NbiResponse> T assertOk(T response) {
        assertEquals(0, response.getCode(), response.getDetail());
        return response;
    }

    /**
     * Returns the first column of the first row, as for COUNT(*); it always queries the logs
     * database.
     */
    private static long query(String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(URL + "nbi_client_logs?user=root");
             Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(sql)) {
            result.next();
            return result.getLong(1);
        }
    }

    /**
     * allowMultiQueries lets one call run several statements separated by semicolons, as the
     * drop-and-create and the SQL scripts need.
     */
    private static void execute(String url, String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url + "?user=root&allowMultiQueries=true");
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Port 0 makes the OS choose a free port; the socket is closed before the number is returned,
     * so a server can bind it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
