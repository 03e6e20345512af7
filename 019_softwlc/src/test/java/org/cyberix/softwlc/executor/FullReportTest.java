/*
 * Runs the FULL_REPORT job end to end through the service's REST API and checks the PDF it
 * produces and mails. The static services method seeds the MySQL databases and starts the EMS, NBI
 * and Prometheus stub servers, an in-memory MongoDB, an SMTP server and the notification gateway.
 * It publishes their addresses before the Spring context starts, and stop tears everything down
 * afterwards. Each test posts a job through run, downloads the PDF, splits it into per-page text
 * with pages, and checks titles and rendered rows.
 */
package org.cyberix.softwlc.executor;

import static org.assertj.core.api.Assertions.assertThat;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.cyberix.radius.nbi.NbiServer;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.softwlc.JobsExecutorService;
import org.cyberix.softwlc.ems.stub.EmsStubServer;
import org.cyberix.softwlc.executor.misc.ReportCheckbox;
import org.cyberix.softwlc.prometheus.stub.PrometheusStubServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * FULL_REPORT over hotel.root from 10:00 to 14:00, against the NBI started in-process on its own
 * seeded databases (executor_nbi_*), the EMS and Prometheus stand-ins and an in-memory MongoDB,
 * mailed through the notification gateway to an SMTP server.
 */
@SpringBootTest(classes = JobsExecutorService.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.data.mongodb.uri=mongodb://127.0.0.1:1/jobs")
class FullReportTest {
    /**
     * Used for seeding through TestDb with the MySQL scheme, while the application's database
     * properties get jdbc:mariadb URLs for the same server.
     */
    private static final String URL = "jdbc:mysql://127.0.0.1:3306/";
    /**
     * Each row gives the database suffix, the schema script path relative to the working
     * directory, and the system property that receives that database's URL.
     */
    private static final String[][] DATABASES = {
        {"radius", "../db/radius.sql", "db.radius.url"}, {"cyberix_ems", "../db/cyberix_ems.sql", "db.ems.url"},
        {"wireless", "../db/wireless.sql", "db.wireless.url"}, {"logs", "../db/logs.sql", "db.logs.url"},
        {"cyberix_auth_service", "../db/cyberix_auth_service.sql", "db.auth.url"},
        {"portal", "../005_portal/src/main/resources/db/portal.sql", "db.portal.url"},
        {"pcrf", "../026_hazelcast/src/main/resources/db/migrations/V1__pcrf.sql", "db.pcrf.url"},
        {"ott", "../db/ott.sql", "db.ott.url"}};
    private static final String NGW_DB = TestDb.NAME + "_ngw";
    private static final String START = "2024-05-01 10:00:00";
    private static final String END = "2024-05-01 14:00:00";

    private static MongoServer mongo;
    private static EmsStubServer ems;
    private static NbiServer nbi;
    private static PrometheusStubServer prometheus;
    private static GreenMail smtp;
    private static AutoCloseable ngw;

    @Autowired
    private TestRestTemplate rest;

    /**
     * Spring calls this before the application context is built, so every server is running and
     * every system property is set before any bean reads its configuration.
     */
    @DynamicPropertySource
    static void services(DynamicPropertyRegistry registry) throws Exception {
        TestDb.create(registry);
        for (String[] db : DATABASES) {
            String name = "executor_nbi_" + db[0];
            // Dropping first lets a run start clean even when an earlier run left these databases
            // behind.
            TestDb.exec(URL, "DROP DATABASE IF EXISTS " + name, "CREATE DATABASE " + name);
            // allowMultiQueries lets a whole schema file run as one statement string.
            TestDb.exec(URL + name + "?allowMultiQueries=true", Files.readString(Path.of(db[1])));
            System.setProperty(db[2], "jdbc:mariadb://127.0.0.1:3306/" + name);
        }
        // The replica property points at the same radius database, so replica reads see the seeded
        // rows.
        System.setProperty("db.radius.replica.url", "jdbc:mariadb://127.0.0.1:3306/executor_nbi_radius");
        TestDb.exec(URL + "executor_nbi_radius?allowMultiQueries=true",
                Files.readString(Path.of("src/test/resources/full-report-radius.sql")));
        // hotel.root is a child of root. The two access points are stored under toor.letoh, which
        // is hotel.root reversed character by character and is the same string the first test
        // sends as its domain.
        TestDb.exec(URL + "executor_nbi_cyberix_ems", "INSERT INTO DOMAINS (id, parentId, name, fullName) VALUES"
                + " (1, 0, 'root', 'root'), (2, 1, 'hotel', 'hotel.root')",
                "INSERT INTO CYBERIX_OBJ_GEO (pid, name, mac, ip, type, domain, available, status, uptime, maxUsers,"
                + " maxTraffic, startTime) VALUES (1, 'ap-hall', 'aa:bb:cc:00:00:01', '10.0.1.1', 'WEP', 'toor.letoh', 1, 0,"
                + " 93784, 12, 5.0E8, '2024-05-01 08:00:00'), (2, 'ap-bar', 'aa:bb:cc:00:00:02', '10.0.1.2', 'WOP',"
                + " 'toor.letoh', 0, 2, 0, 3, 1.0E6, '2024-05-01 12:30:00')");
        TestDb.exec(URL + "executor_nbi_wireless", "INSERT INTO SSID (id, name, domain_name, descr, create_date, update_date)"
                + " VALUES (1, 'guest', 'hotel.root', 'hotel guests', '2024-04-01 09:00:00', '2024-04-02 09:00:00')",
                "INSERT INTO SSID_PARAMS (parent_id, param_name, param_value) VALUES (1, 'Security_Type', '1'),"
                + " (1, 'Ssid_Type', '0'), (1, 'Ssid_Status', 'operational'), (1, 'CP_Admin_Mode', 'true')");
        // These are the credentials used below and handed to the application: user ann with
        // password secret, placed in the root domain.
        TestDb.exec(URL + "executor_nbi_cyberix_auth_service", "INSERT INTO radcheck (username, attribute, op, value)"
                + " VALUES ('ann', 'Cleartext-Password', ':=', 'secret')",
                "INSERT INTO radreply (username, attribute, op, value) VALUES ('ann', 'Cyberix-Domain', '+=', 'root')");
        System.setProperty("db.user", "root");
        System.setProperty("db.password", "");
        System.setProperty("nbi.conf.dir", Paths.get("../012_nbi/src/main/resources/conf").toAbsolutePath().toString());
        // bind() picks a port, which is then put into the PCRF and WiFi-Cab Mongo URIs.
        mongo = new MongoServer(new MemoryBackend());
        String mongoUri = "mongodb://127.0.0.1:" + mongo.bind().getPort();
        System.setProperty("mongo.pcrf.uri", mongoUri + "/pcrf");
        System.setProperty("mongo.wificab.uri", mongoUri + "/wificab");
        System.setProperty("cyberix.softwlc.nbi.test", "true");
        ems = new EmsStubServer(freePort(), "127.0.0.1").start();
        // Sample times are in milliseconds. The start in seconds times 1000 plus 600000 is 10:10,
        // which the first test expects in the 10:00 hour bucket.
        ems.nbi().network().addAccessPoint("hotel.root", "ap-hall", "WEP-2ac", true, 4, "guest")
                .addAccessPoint("hotel.root", "ap-bar", "WOP-2L", false, 0, "guest")
                .addDevice("hotel.root", "esr-1", "aa:bb:cc:00:01:01", "10.0.2.1")
                .addSample("esr-1", "LoadAverage5Minutes", epoch(START) * 1000 + 600_000, 0.4)
                .addSample("esr-1", "FreeRam", epoch(START) * 1000 + 600_000, 524288);
        System.setProperty("ems.nbi.port", String.valueOf(ems.getPort()));
        nbi = new NbiServer("127.0.0.1", freePort()).start();
        URL wsdl = new URL("http://127.0.0.1:" + nbi.getPort() + "/axis2/services/RadiusNbiService?wsdl");
        // The NBI sets itself up on its first call: made here, it does not hold up the report's parallel first calls.
        new RadiusNbiClient(wsdl, "ann", "secret", LogManager.getRootLogger(), 5000, 60000).getPort().getVersion();
        // Every service is scraped each minute; the gateway was down from 12:00 to 12:30.
        prometheus = new PrometheusStubServer(0).start();
        // The loop includes both ends, so each series gets 241 one-minute points from 10:00 to
        // 14:00. NGW is 0 for the 30 points from 12:00 up to but not including 12:30, which gives
        // the 87.6 % the second test reads.
        for (long t = epoch(START); t <= epoch(END); t += 60) {
            for (String job : new String[] {"EMS", "Portal", "Portal Constructor", "WiFi-Cab", "NBI", "NGW", "jobs", "PCRF"}) {
                prometheus.add("up{job=\"" + job + "\"}", t, job.equals("NGW") && t >= epoch("2024-05-01 12:00:00")
                        && t < epoch("2024-05-01 12:30:00") ? 0 : 1);
            }
            // RADIUS is exported under freeradius_up, matching the separate term in the service
            // status query.
            prometheus.add("freeradius_up{job=\"RADIUS\"}", t, 1);
        }
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        smtp.setUser("ngw@localhost", "secret");
        int ngwPort = freePort();
        ngw = Gateway.start(ngwPort, smtp.getSmtp().getPort(), NGW_DB);
        // These suppliers override the application's service settings: the gateway port, the NBI
        // address and credentials, the request timeout and the Prometheus port.
        registry.add("services.ngw.port", () -> ngwPort);
        registry.add("services.nbi.wsdl", wsdl::toString);
        registry.add("services.nbi.requestTimeout", () -> 10000);
        registry.add("services.nbi.login", () -> "ann");
        registry.add("services.nbi.password", () -> "secret");
        registry.add("services.monitoring.port", () -> prometheus.getPort());
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops the servers in reverse order of start, then drops every database the setup
        // created, including the gateway's.
        ngw.close();
        smtp.stop();
        prometheus.stop();
        nbi.stop();
        ems.stop();
        mongo.shutdownNow();
        for (String[] db : DATABASES) {
            TestDb.exec(URL, "DROP DATABASE IF EXISTS executor_nbi_" + db[0]);
        }
        TestDb.exec(URL, "DROP DATABASE IF EXISTS " + NGW_DB);
        TestDb.drop();
    }

    @Test
    void everySectionHasItsPagesAndTheReportIsMailed() throws Exception {
        // Every checkbox is switched on and an EMAIL output is added, so one run both produces the
        // PDF and mails it.
        ReportCheckbox[] checkboxes = ReportCheckbox.values();
        List<Map<String, Object>> parameters = parameters("toor.letoh", "en", checkboxes);
        parameters.add(Map.of("name", "output", "values", List.of(Map.of("type", "EMAIL", "value", "boss@example.org"))));
        byte[] pdf = run("full", parameters);

        // Each section's pages start with its title, one page at least for each of its checkboxes (a chart
        // and a table share a title), and hold its rows (the top areas' sessions have rows in their table only).
        List<String> pages = pages(pdf);
        ResourceBundle texts = ResourceBundle.getBundle("fullReport", Locale.ROOT);
        // Groups checkboxes by the title their section's pages start with. Two handlers use fixed
        // title keys, and the rest look theirs up by handler name. Each count is the least number
        // of pages that section must have.
        Map<String, Long> sections = Arrays.stream(checkboxes).collect(Collectors.groupingBy(checkbox ->
                texts.getString(switch (checkbox.getHandlerName()) {
                    case "WIFI_SUMMARY_INFO" -> "wifi_summary_info.title";
                    case "SERVICE_STATUS" -> "service_status.title";
                    default -> ReportCheckbox.getKeyByName(checkbox.getHandlerName());
                }), Collectors.counting()));
        // Keeps only failing sections: those with too few pages beginning with the title line, or
        // with no page where the title is followed by a line starting with [, which is how a
        // rendered row begins. An empty result means every section passed.
        assertThat(sections.entrySet()).filteredOn(section -> pages.stream()
                .filter(page -> page.startsWith(section.getKey() + "\n")).count() < section.getValue()
                || pages.stream().noneMatch(page -> page.startsWith(section.getKey() + "\n["))).isEmpty();
        assertThat(pages.get(0)).startsWith(texts.getString("report.title"));
        assertThat(pages).noneMatch(page -> page.startsWith(texts.getString("report_error.title")));
        // the MES/ESR sample of 10:10 lies in the hour from 10:00
        String mesEsr = texts.getString(ReportCheckbox.getKeyByName("MES_ESR_STAT")) + "\n[firstParameter=";
        // The first row on every MES/ESR page must be the 10:00 bucket, written day/month/year.
        assertThat(pages).filteredOn(page -> page.startsWith(mesEsr)).isNotEmpty()
                .allMatch(page -> page.startsWith(mesEsr + "01/05/2024 10:00:00,"));

        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertThat(mail.getAllRecipients()[0].toString()).isEqualTo("boss@example.org");
        // The subject is in Russian even though the report language is en.
        assertThat(mail.getSubject()).isEqualTo("Общий отчет по SoftWLC");
        // Body part 1 is the attachment, and it must match the downloaded PDF byte for byte.
        assertThat(IOUtils.toByteArray(((Multipart) mail.getContent()).getBodyPart(1).getInputStream())).isEqualTo(pdf);
    }

    @Test
    void aSectionWhoseDataFailsLandsOnTheErrorPageInTheAskedLanguage() throws Exception {
        // The NBI knows no domain "nowhere": the access points section fails, the service status does not.
        List<String> pages = pages(run("failing", parameters("erehwon", "ru",
                ReportCheckbox.DEVICES_TABLE, ReportCheckbox.SERVICE_STATUS_TABLE)));

        // Only the table checkbox of the service status is on, so that section has one page,
        // followed by the error page.
        assertThat(pages).hasSize(3);
        // NGW reads Работает because its last sample, at 14:00, is 1, and shows 87.6 % from 211 of
        // 241 up samples.
        assertThat(pages.get(1)).startsWith("Состояние сервисов\n[")
                .contains("[firstParameter=NGW,secondParameter=Работает,thirdParameter=87.6 %]");
        // The error page names the failed section and carries the NBI's message for the unknown
        // domain.
        assertThat(pages.get(2)).startsWith("Разделы, которые не удалось построить\n[firstParameter=Точки доступа,")
                .contains("No such domain: nowhere");
    }

    /** Runs the job, checks that it completed with a PDF and returns that PDF. */
    private byte[] run(String schedulerId, List<Map<String, Object>> parameters) {
        rest.postForEntity("/executor", Map.of("jobName", "FULL_REPORT", "schedulerId", schedulerId, "executionTime", 1,
                "parameters", parameters), Void.class);
        // The event is read straight after the POST without waiting, so the status check holds
        // only if the job has finished by then.
        Map<?, ?> event = (Map<?, ?>) rest.getForObject("/executor/jobs?schedulerId=" + schedulerId + "&count=1&offset=0",
                List.class).get(0);
        // The failure reason becomes the assertion's description, so a failed job shows why it
        // failed.
        assertThat(event.get("status")).as(String.valueOf(event.get("failureReason"))).isEqualTo("COMPLETED");
        Map<?, ?> result = (Map<?, ?>) event.get("result");
        assertThat(result.get("mime_type")).isEqualTo("application/pdf");
        return rest.exchange("/executor/download?filename=" + result.get("attachment_filename"), HttpMethod.GET,
                null, byte[].class).getBody();
    }

    private static List<Map<String, Object>> parameters(String reversedDomain, String language,
                                                        ReportCheckbox... checkboxes) {
        // The list is mutable so the first test can append the output parameter. Every value here
        // is typed String, and each checkbox is added under its enum name with a Boolean true.
        List<Map<String, Object>> parameters = new ArrayList<>(List.of(param("domain", reversedDomain),
                param("language", language), param("step", "hour"), param("START_DATE", START), param("END_DATE", END)));
        for (ReportCheckbox checkbox : checkboxes) {
            parameters.add(Map.of("name", checkbox.name(), "values", List.of(Map.of("type", "Boolean", "value", "true"))));
        }
        return parameters;
    }

    private static Map<String, Object> param(String name, String value) {
        return Map.of("name", name, "values", List.of(Map.of("type", "String", "value", value)));
    }

    /** The text of each page of the PDF. */
    private static List<String> pages(byte[] pdf) throws Exception {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            PDFTextStripper stripper = new PDFTextStripper();
            List<String> pages = new ArrayList<>();
            // Pages are numbered from 1. Setting the start and end page to the same number
            // extracts one page's text at a time.
            for (int page = 1; page <= document.getNumberOfPages(); page++) {
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                pages.add(stripper.getText(document));
            }
            return pages;
        }
    }

    private static long epoch(String time) {
        // Uses the system default zone, as ServiceStatusTable does, so stub timestamps fall inside
        // the queried period.
        return LocalDateTime.parse(time.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port. The socket is closed before the number
        // is returned, so the caller binds it afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
