/*
 * Runs the report jobs through the executor's REST API against tables seeded in the test database,
 * then downloads and inspects the stored files. Each test posts a job through run or post, and run
 * reads the newest history event for that scheduler id. Parameters are built as name/values maps
 * by param, and post merges maps that share a name. The AP status report is checked in CSV, PDF
 * and ZIP form, the sessions report by date range or period, and the history endpoints for status,
 * counts, paging and delete.
 */
package org.cyberix.softwlc.executor;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cyberix.softwlc.JobsExecutorService;
import org.cyberix.softwlc.executor.database.repository.JobBatchRepositoryCustomImpl;
import org.cyberix.softwlc.executor.steps.report.AllSessionsReportTasklet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The report jobs through the REST API, against seeded EMS and RADIUS tables.
 */
@SpringBootTest(classes = JobsExecutorService.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.data.mongodb.uri=mongodb://127.0.0.1:1/jobs")
class ReportJobsTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private AllSessionsReportTasklet allSessionsTasklet;

    @DynamicPropertySource
    static void database(DynamicPropertyRegistry registry) throws Exception {
        TestDb.create(registry);
        // Access points: the toor report must list ap-01 to ap-03 (subdomain toor.bus included),
        // but not ap-04 in toorx or ap-05 of type ESR. Sessions for domain corp with ssidType 1
        // should match alice and bob (subdomain corp.branch). carol has ssid type 2 and dave is in
        // corpx. erin starts before the range, and frank is placed one day before now so that only
        // the YEAR period catches him.
        TestDb.exec(TestDb.URL,
                "INSERT INTO CYBERIX_OBJ_GEO (pid, type, domain, mac, ip, city, available, status, statusCause) VALUES "
                        + "(1, 'WEP', 'toor', 'ap-01', '10.0.0.1', 'Omsk', 1, 0, NULL),"
                        + "(2, 'WOP', 'toor.bus', 'ap-02', '10.0.0.2', NULL, 0, 2, 'no link'),"
                        + "(3, 'WEP', 'toor.bus', 'ap-03', '10.0.0.3', NULL, 1, 1, 'alarm'),"
                        + "(4, 'WEP', 'toorx', 'ap-04', '10.0.0.4', NULL, 1, 0, NULL),"
                        + "(5, 'ESR', 'toor', 'ap-05', '10.0.0.5', NULL, 1, 0, NULL)",
                "INSERT INTO radacct (username, domain, acctstarttime, acctstoptime, acctsessiontime, acctinputoctets,"
                        + " acctoutputoctets, calledstationid, callingstationid, acctapdomain, ssidtype) VALUES "
                        + "('alice', 'corp', '2024-01-10 10:00:00', '2024-01-10 11:00:00', 3600, 1000, 2000,"
                        + " 'AA-BB-CC-DD-EE-FF:wifi', 'u-1', 'toor.bus', 1),"
                        + "('bob', 'corp.branch', '2024-01-20 10:00:00', NULL, 60, 1, 2, '', 'u-2', 'toor', 1),"
                        + "('carol', 'corp', '2024-01-10 10:00:00', NULL, 60, 1, 2, '', 'u-3', 'toor', 2),"
                        + "('dave', 'corpx', '2024-01-10 10:00:00', NULL, 60, 1, 2, '', 'u-4', 'toor', 1),"
                        + "('erin', 'corp', '2023-12-01 10:00:00', NULL, 60, 1, 2, '', 'u-5', 'toor', 1),"
                        + "('frank', 'corp', NOW() - INTERVAL 1 DAY, NULL, 60, 1, 2, '', 'u-6', 'toor', 1)");
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        TestDb.drop();
    }

    @Test
    void apStatusReportIsStoredAsCsvPdfAndZip() throws Exception {
        // With only the domain set, the report comes out as CSV, the format the assertions below
        // expect.
        Map<String, Object> event = run("ap-csv", "AP_STATUS_REPORT", param("domain", "String", "toor"));
        assertThat(event.get("status")).isEqualTo("COMPLETED");
        Map<?, ?> result = (Map<?, ?>) event.get("result");
        // The three counts come from the three toor access points seeded above.
        assertThat((String) result.get("body")).contains("Недоступных ТД - 1", "с проблемами - 1", "Всего ТД - 3");
        String csv = new String(download((String) result.get("attachment_filename")), StandardCharsets.UTF_8);
        // The CSV is semicolon-separated with a header row; the city column is expected as the
        // value followed by a space.
        assertThat(csv).contains("MAC;IP;Address", "ap-01;10.0.0.1;", "Omsk ;", "ap-02", "ap-03").doesNotContain("ap-04", "ap-05");

        Map<?, ?> pdf = (Map<?, ?>) run("ap-pdf", "AP_STATUS_REPORT", param("domain", "String", "toor"),
                param("reportFormat", "String", "pdf")).get("result");
        assertThat(pdf.get("mime_type")).isEqualTo("application/pdf");
        // Checks only the first five bytes, which every PDF file starts with.
        assertThat(new String(download((String) pdf.get("attachment_filename")), 0, 5, StandardCharsets.US_ASCII)).isEqualTo("%PDF-");

        Map<?, ?> zip = (Map<?, ?>) run("ap-zip", "AP_STATUS_REPORT", param("domain", "String", "toor.bus"),
                param("reportFormat", "String", "zip")).get("result");
        // With domain toor.bus only the two access points there remain, and the ZIP's single entry
        // must be the CSV.
        assertThat(unzip(download((String) zip.get("attachment_filename")))).contains("ap-02", "ap-03").doesNotContain("ap-01");
    }

    @Test
    void apStatusReportKeepsAnAccessPointWithoutStatusAndTheOnesAfterIt() throws Exception {
        // ap-06 has a NULL status and ap-07 comes after it; both must still appear in the report.
        TestDb.exec(TestDb.URL, "INSERT INTO CYBERIX_OBJ_GEO (pid, type, domain, mac, ip, available, status) VALUES "
                + "(6, 'WEP', 'letoh', 'ap-06', '10.0.0.6', 1, NULL), (7, 'WEP', 'letoh', 'ap-07', '10.0.0.7', 1, 0)");
        Map<?, ?> result = (Map<?, ?>) run("ap-no-status", "AP_STATUS_REPORT", param("domain", "String", "letoh")).get("result");
        assertThat(new String(download((String) result.get("attachment_filename")), StandardCharsets.UTF_8))
                .contains("ap-06;10.0.0.6;", "ap-07;10.0.0.7;");
    }

    @Test
    void allSessionsReportListsASessionStartingOnAWeekBoundaryOnce() throws Exception {
        // This session starts exactly at midnight on a week boundary inside the range, where two
        // week-long slices meet.
        TestDb.exec(TestDb.URL, "INSERT INTO radacct (username, domain, acctstarttime, acctsessiontime, acctinputoctets,"
                + " acctoutputoctets, calledstationid, callingstationid, acctapdomain, ssidtype) VALUES "
                + "('gina', 'week', '2024-01-08 00:00:00', 60, 1, 2, '', 'u-7', 'toor', 1)");
        Map<?, ?> result = (Map<?, ?>) run("sessions-week", "ALL_SESSIONS_REPORT", param("domain", "String", "week"),
                param("ssidType", "String", "1"),
                param("dateRange", "START_DATE", "2024-01-01 00:00:00"), param("dateRange", "END_DATE", "2024-02-01 00:00:00"))
                .get("result");
        String csv = new String(download((String) result.get("attachment_filename")), StandardCharsets.UTF_8);
        // split with limit -1 returns one more part than there are matches, so size 2 means the
        // row appears exactly once.
        assertThat(csv.split("gina;u-7;", -1)).hasSize(2);
    }

    @Test
    void allSessionsReportCoversTheRangeWeekByWeekOrThePeriodCompressed() throws Exception {
        Map<?, ?> result = (Map<?, ?>) run("sessions", "ALL_SESSIONS_REPORT", param("domain", "String", "corp"),
                param("ssidType", "String", "1"),
                param("dateRange", "START_DATE", "2024-01-01 00:00:00"), param("dateRange", "END_DATE", "2024-02-01 00:00:00"))
                .get("result");
        String csv = new String(download((String) result.get("attachment_filename")), StandardCharsets.UTF_8);
        // The calledstationid value loses its part after the colon. The session time and both
        // octet counts are written in that order.
        assertThat(csv).contains("alice;u-1;", ";sub.root;", ";AA-BB-CC-DD-EE-FF;", ";3600;1000;2000", "bob;u-2")
                .doesNotContain("carol", "dave", "erin", "frank");
        // The range spans several weeks, but the header line must appear only once.
        assertThat(csv.split("Username;", -1)).hasSize(2);

        // The flag is set directly on the context's bean, which other tests may share, so it is
        // reset in finally.
        allSessionsTasklet.compressStoredFiles = true;
        try {
            Map<?, ?> zip = (Map<?, ?>) run("sessions-zip", "ALL_SESSIONS_REPORT", param("domain", "String", "corp"),
                    param("ssidType", "String", "1"), param("period", "String", "YEAR")).get("result");
            assertThat(zip.get("mime_type")).isEqualTo("application/zip");
            assertThat(unzip(download((String) zip.get("attachment_filename")))).contains("frank").doesNotContain("erin");
        } finally {
            allSessionsTasklet.compressStoredFiles = false;
        }
    }

    @Test
    void historyStatusCountsAndDelete() throws Exception {
        run("hist", "AP_STATUS_REPORT", param("domain", "String", "toor"));
        // A second execution of the same hist schedule, with executionTime 2, so hist has two
        // history events.
        post("hist", 2L, "AP_STATUS_REPORT", param("domain", "String", "toor"));
        // An ALL_SESSIONS_REPORT with no period and no dateRange fails with the reason checked
        // below.
        Map<String, Object> failed = run("bad", "ALL_SESSIONS_REPORT", param("domain", "String", "corp"), param("ssidType", "String", "1"));
        assertThat(failed.get("status")).isEqualTo("FAILED");

        // Statuses come back one per request and in request order. The third request names an
        // execution time that was never posted, yet still gets the failed status and its reason.
        List<Map<String, Object>> statuses = rest.postForObject("/executor/status", List.of(
                Map.of("schedulerId", "bad", "jobName", "ALL_SESSIONS_REPORT", "executionTime", 1),
                Map.of("schedulerId", "hist", "jobName", "AP_STATUS_REPORT", "executionTime", 2),
                Map.of("schedulerId", "bad", "jobName", "ALL_SESSIONS_REPORT", "executionTime", 99)), List.class);
        assertThat(statuses).extracting(s -> s.get("jobId") + ":" + s.get("status"))
                .containsExactly("bad:FAILED", "hist:COMPLETED", "bad:FAILED");
        assertThat((String) statuses.get(0).get("reason")).startsWith("No period was set");
        assertThat((String) statuses.get(2).get("reason")).contains("No period was set");

        assertThat(rest.getForObject("/executor/jobs/failed?domain=corp", Long.class)).isEqualTo(1L);
        // schedulerId takes a comma-separated list; neither hist nor ap-csv ever failed.
        assertThat(rest.getForObject("/executor/jobs/failed?domain=corp&schedulerId=hist,ap-csv", Long.class)).isZero();
        assertThat(rest.getForObject("/executor/jobs/all?domain=toor&schedulerId=hist", Long.class)).isEqualTo(2L);
        // A repository built by hand on a connection in ONLY_FULL_GROUP_BY mode checks that the
        // count query runs under that strict SQL mode.
        JobBatchRepositoryCustomImpl strict = new JobBatchRepositoryCustomImpl(
                new DriverManagerDataSource(TestDb.URL + "?sessionVariables=sql_mode=ONLY_FULL_GROUP_BY", "root", ""));
        assertThat(strict.countAllJobs("toor", "hist")).isEqualTo(2L);
        // count=1 at offset=1 returns the second of hist's two events.
        assertThat(rest.getForObject("/executor/jobs?schedulerId=hist&count=1&offset=1", List.class)).hasSize(1);

        // Deleting the hist schedule removes only its history; the bad schedule keeps its failed
        // event.
        rest.delete("/executor/schedules/hist");
        assertThat(rest.getForObject("/executor/jobs/all?domain=toor&schedulerId=hist", Long.class)).isZero();
        assertThat(rest.getForObject("/executor/jobs/all?domain=corp&schedulerId=bad", Long.class)).isEqualTo(1L);
    }

    /**
     * Builds one parameter with a single typed value, as the executor's request body expects.
     */
    static Map<String, Object> param(String name, String type, String value) {
        return Map.of("name", name, "values", List.of(Map.of("type", type, "value", value)));
    }

    /**
     * Runs the job once and returns its newest history event.
     */
    @SafeVarargs
    final Map<String, Object> run(String schedulerId, String jobName, Map<String, Object>... params) {
        // Every run uses executionTime 1, and the newest event at index 0 is taken as this run's
        // result.
        post(schedulerId, 1L, jobName, params);
        List<Map<String, Object>> events = rest.getForObject("/executor/jobs?schedulerId=" + schedulerId + "&count=10&offset=0", List.class);
        return events.get(0);
    }

    @SafeVarargs
    final void post(String schedulerId, long executionTime, String jobName, Map<String, Object>... params) {
        List<Map<String, Object>> parameters = new ArrayList<>();
        for (Map<String, Object> p : params) {
            // Parameters that share a name are merged into one entry holding all their values. For
            // example, the START_DATE and END_DATE params both named dateRange become one
            // dateRange entry with two values. The values are copied into an ArrayList because the
            // Map.of lists from param cannot be changed.
            parameters.stream().filter(q -> q.get("name").equals(p.get("name"))).findFirst().ifPresentOrElse(
                    q -> ((List<Object>) q.get("values")).addAll((List<?>) p.get("values")),
                    () -> parameters.add(Map.of("name", p.get("name"), "values", new ArrayList<>((List<?>) p.get("values")))));
        }
        rest.postForEntity("/executor", Map.of("jobName", jobName, "schedulerId", schedulerId,
                "executionTime", executionTime, "parameters", parameters), Void.class);
    }

    byte[] download(String filename) {
        return rest.exchange("/executor/download?filename=" + filename, HttpMethod.GET, null, byte[].class).getBody();
    }

    /**
     * Reads only the archive's first entry, which must be a CSV file, and returns its text as
     * UTF-8.
     */
    static String unzip(byte[] zip) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry = in.getNextEntry();
            assertThat(entry.getName()).endsWith(".csv");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
