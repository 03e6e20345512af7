package org.cyberix.softwlc.executor;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cyberix.radius.nbi.NbiServer;
import org.cyberix.softwlc.JobsExecutorService;
import org.cyberix.softwlc.ems.stub.EmsStubServer;
import org.cyberix.softwlc.executor.misc.ReportCheckbox;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * FULL_REPORT with every checkbox, against the NBI started in-process on its own databases
 * (executor_nbi_*), the EMS stand-in, an in-memory MongoDB and a one-handler Prometheus query_range.
 */
@SpringBootTest(classes = JobsExecutorService.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.data.mongodb.uri=mongodb://127.0.0.1:1/jobs")
class FullReportTest {
    private static final String URL = "jdbc:mysql://127.0.0.1:3306/";
    private static final String[][] DATABASES = {
        {"radius", "../db/radius.sql", "db.radius.url"}, {"cyberix_ems", "../db/cyberix_ems.sql", "db.ems.url"},
        {"wireless", "../db/wireless.sql", "db.wireless.url"}, {"logs", "../db/logs.sql", "db.logs.url"},
        {"cyberix_auth_service", "../db/cyberix_auth_service.sql", "db.auth.url"},
        {"portal", "../005_portal/src/main/resources/db/portal.sql", "db.portal.url"},
        {"pcrf", "../026_hazelcast/src/main/resources/db/migrations/V1__pcrf.sql", "db.pcrf.url"},
        {"ott", "../db/ott.sql", "db.ott.url"}};

    private static MongoServer mongo;
    private static EmsStubServer ems;
    private static NbiServer nbi;
    private static HttpServer prometheus;

    @Autowired
    private TestRestTemplate rest;

    @DynamicPropertySource
    static void services(DynamicPropertyRegistry registry) throws Exception {
        TestDb.create(registry);
        for (String[] db : DATABASES) {
            String name = "executor_nbi_" + db[0];
            TestDb.exec(URL, "DROP DATABASE IF EXISTS " + name, "CREATE DATABASE " + name);
            TestDb.exec(URL + name + "?allowMultiQueries=true", Files.readString(Path.of(db[1])));
            System.setProperty(db[2], "jdbc:mariadb://127.0.0.1:3306/" + name);
        }
        System.setProperty("db.radius.replica.url", "jdbc:mariadb://127.0.0.1:3306/executor_nbi_radius");
        TestDb.exec(URL + "executor_nbi_cyberix_ems", "INSERT INTO DOMAINS (id, parentId, name, fullName) VALUES"
                + " (1, 0, 'root', 'root'), (2, 1, 'hotel', 'hotel.root')");
        TestDb.exec(URL + "executor_nbi_cyberix_auth_service", "INSERT INTO radcheck (username, attribute, op, value)"
                + " VALUES ('ann', 'Cleartext-Password', ':=', 'secret')",
                "INSERT INTO radreply (username, attribute, op, value) VALUES ('ann', 'Cyberix-Domain', '+=', 'root')");
        TestDb.exec(URL + "executor_nbi_radius", "INSERT INTO radacct (acctsessionid, acctuniqueid, username, domain,"
                + " nasipaddress, acctstarttime, acctsessiontime, acctinputoctets, acctoutputoctets, callingstationid,"
                + " acctapdomain) VALUES ('s1', 'u1', 'bob', 'hotel.root', '10.0.0.1', '2024-05-01 10:10:00', 60, 100,"
                + " 200, 'aa-bb-cc-dd-ee-ff', 'hotel.root')");
        System.setProperty("db.user", "root");
        System.setProperty("db.password", "");
        System.setProperty("nbi.conf.dir", Paths.get("../012_nbi/src/main/resources/conf").toAbsolutePath().toString());
        mongo = new MongoServer(new MemoryBackend());
        String mongoUri = "mongodb://127.0.0.1:" + mongo.bind().getPort();
        System.setProperty("mongo.pcrf.uri", mongoUri + "/pcrf");
        System.setProperty("mongo.wificab.uri", mongoUri + "/wificab");
        System.setProperty("cyberix.softwlc.nbi.test", "true");
        ems = new EmsStubServer(freePort(), "127.0.0.1")
                .addAction("getAllWifiNetworkInfo", "response", params -> Map.of("apCount", "3", "nodeCount", "1",
                        "onlineByApType", Map.of("onlineByApTypes", Map.of("onlineByApTypeItems",
                                Map.of("nameAp", "WEP-2ac", "online", "2", "offline", "1"), "totalOnline", "2", "totalOffline", "1")),
                        "ssidItem", Map.of("ssidItems", Map.of("name", "guest", "domainName", "hotel.root", "usrCount", "4")),
                        "usersCountItem", Map.of("usersCountItems", Map.of("name", "ap-1", "type", "WEP-2ac",
                                "domain", "hotel.root", "clientSize", "4"))))
                .addAction("getMesAndEsrStatistic", "response", params -> Map.of("mesEsrDeviceItemsArray",
                        Map.of("mesEsrDeviceItems", Map.of("name", "esr1", "domain", params.get("domain").get(0),
                                "rrdTaskArray", Map.of("rrdTasks", Map.of("taskName", "cpu", "taskRrdDataArray",
                                        Map.of("rrdUnits", Map.of("time", params.get("from").get(0), "value", "1.5"))))))))
                .start();
        System.setProperty("ems.nbi.port", String.valueOf(ems.getPort()));
        nbi = new NbiServer("127.0.0.1", freePort()).start();
        prometheus = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        prometheus.createContext("/api/v1/query_range", exchange -> {
            byte[] body = ("{\"status\":\"success\",\"data\":{\"resultType\":\"matrix\",\"result\":[{\"metric\":{\"job\":\"NBI\"},"
                    + "\"values\":[[1714557600,\"1\"],[1714561200,\"1\"],[1714564800,\"0\"],[1714568400,\"1\"]]}]}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        prometheus.start();
        registry.add("services.nbi.wsdl", () -> "http://127.0.0.1:" + nbi.getPort() + "/axis2/services/RadiusNbiService?wsdl");
        new org.cyberix.radius.nbi.client.RadiusNbiClient(new java.net.URL("http://127.0.0.1:" + nbi.getPort()
                + "/axis2/services/RadiusNbiService?wsdl"), "ann", "secret", org.apache.logging.log4j.LogManager.getRootLogger(),
                5000, 10000).getPort().getVersion();
        System.out.println("WARMUP OK");
        registry.add("services.nbi.requestTimeout", () -> 10000);
        registry.add("services.nbi.login", () -> "ann");
        registry.add("services.nbi.password", () -> "secret");
        registry.add("services.monitoring.port", () -> prometheus.getAddress().getPort());
    }

    @AfterAll
    static void stop() throws Exception {
        prometheus.stop(0);
        nbi.stop();
        ems.stop();
        mongo.shutdownNow();
        for (String[] db : DATABASES) {
            TestDb.exec(URL, "DROP DATABASE IF EXISTS executor_nbi_" + db[0]);
        }
        TestDb.drop();
    }

    @Test
    void everySectionLandsInOnePdf() throws Exception {
        List<Map<String, Object>> parameters = new ArrayList<>(List.of(param("domain", "String", "hotel.root"),
                param("language", "String", "en"), param("step", "String", "hour"),
                param("START_DATE", "String", "2024-05-01 10:00:00"), param("END_DATE", "String", "2024-05-01 14:00:00")));
        for (ReportCheckbox checkbox : ReportCheckbox.values()) {
            parameters.add(param(checkbox.name(), "Boolean", "true"));
        }
        rest.postForEntity("/executor", Map.of("jobName", "FULL_REPORT", "schedulerId", "full", "executionTime", 1,
                "parameters", parameters), Void.class);
        Map<String, Object> event = (Map<String, Object>) rest.getForObject(
                "/executor/jobs?schedulerId=full&count=1&offset=0", List.class).get(0);
        assertThat(event.get("status")).as(String.valueOf(event.get("failureReason"))).isEqualTo("COMPLETED");
        Map<?, ?> result = (Map<?, ?>) event.get("result");
        assertThat(result.get("mime_type")).isEqualTo("application/pdf");
        byte[] pdf = rest.exchange("/executor/download?filename=" + result.get("attachment_filename"), HttpMethod.GET,
                null, byte[].class).getBody();
        String raw = new String(pdf, StandardCharsets.ISO_8859_1);
        assertThat(raw).startsWith("%PDF-");
        // Title page, the sections that have data (WIFI_SUMMARY_INFO, DEVICES' table, ...) and the errors page
        java.util.regex.Matcher pages = java.util.regex.Pattern.compile("/Type\\s*/Pages.*?/Count\\s+(\\d+)", java.util.regex.Pattern.DOTALL).matcher(raw);
        assertThat(pages.find()).isTrue();
        System.out.println("PAGES " + pages.group(1));
        assertThat(Integer.parseInt(pages.group(1))).isGreaterThanOrEqualTo(3);
    }

    private static Map<String, Object> param(String name, String type, String value) {
        return Map.of("name", name, "values", List.of(Map.of("type", type, "value", value)));
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
