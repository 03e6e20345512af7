package org.cyberix.softwlc.bruce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Bruce against its own MariaDB database (bruce_test, dropped at the end) and a small in-test HTTP
 * server in place of the jobs executor, which records what Bruce sends it.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/bruce_test?createDatabaseIfNotExist=true")
class BruceSchedulerServiceTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    private static final BlockingQueue<JsonNode> jobs = new LinkedBlockingQueue<>();
    private static final HttpServer executor = startExecutor();

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private SchedulerFactoryBean quartz;

    @DynamicPropertySource
    static void executorAddress(DynamicPropertyRegistry registry) {
        registry.add("server.address.jobs", () -> "http://127.0.0.1:" + executor.getAddress().getPort());
    }

    @AfterAll
    static void dropDatabase(@Autowired JdbcTemplate jdbc) {
        jdbc.execute("DROP DATABASE bruce_test");
        executor.stop(0);
    }

    @Test
    void createListAndDeleteSchedules() throws Exception {
        assertEquals(204, create("weekly", "0 0 3 ? * MON", false, "root.a", "ops@example.org"));
        assertEquals(409, create("weekly", "0 0 3 ? * MON", false, "root.a", "ops@example.org"));
        assertEquals(204, create("monthly", "0 0 3 1 * ?", false, "root.a", "boss@example.org"));
        assertEquals(204, create("once", "0 0 0 1 1 ? 2099", true, "root.a.b", "ops@example.org"));
        assertEquals(204, create("other", "0 0 3 1 * ?", false, "root.b", "ops@example.org"));

        JsonNode page = get("/scheduler/all?domain=root.a&direction=ASC&limit=2&offset=1");
        assertEquals(3, page.get("countRecords").asInt());
        assertEquals("monthly", page.at("/records/0/name").asText());
        assertEquals("once", page.at("/records/1/name").asText());
        assertEquals("FAILED", page.at("/records/1/status").asText());
        assertEquals("no mail gateway", page.at("/records/1/failureReason").asText());
        page = get("/scheduler/all?domain=root&filterName=email&filterValue=boss");
        assertEquals(1, page.get("countRecords").asInt());
        String monthly = page.at("/records/0/id").asText();

        // A template whose Quartz job is gone is still removed, and the executor's history with it.
        quartz.getScheduler().deleteJob(JobKey.jobKey(monthly, "bruce_group"));
        calls.clear();
        rest.delete("/scheduler/remove?id=" + monthly);
        assertEquals("DELETE /executor/schedules/" + monthly, calls.poll(5, TimeUnit.SECONDS));
        assertEquals(2, get("/scheduler/all?domain=root.a").get("countRecords").asInt());

        List<String> ids = get("/scheduler/all?domain=root").findValuesAsText("id");
        assertEquals(204, rest.postForEntity("/scheduler/remove/all", ids, String.class).getStatusCodeValue());
        assertEquals(0, get("/scheduler/all?domain=root").get("countRecords").asInt());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM params", Integer.class));
    }

    @Test
    void quartzFiresAndTriggerPostTheJobToTheExecutor() throws Exception {
        assertEquals(204, create("now", "* * * * * ?", true, "root.f", "ops@example.org"));
        JsonNode job = jobs.poll(10, TimeUnit.SECONDS);
        assertNotNull(job);
        assertEquals("AP_STATUS_REPORT", job.get("jobName").asText());
        assertTrue(job.get("executionTime").asLong() > 0);
        assertEquals("output", job.at("/parameters/0/name").asText());
        assertEquals("EMAIL", job.at("/parameters/0/values/0/type").asText());
        assertEquals("ops@example.org", job.at("/parameters/0/values/0/value").asText());

        assertEquals(204, create("later", "0 0 0 1 1 ? 2099", false, "root.f", "ops@example.org"));
        String later = get("/scheduler/all?domain=root.f&filterName=reportName&filterValue=later").at("/records/0/id").asText();
        assertEquals(204, rest.postForEntity("/scheduler/trigger", List.of(later), String.class).getStatusCodeValue());
        assertEquals(later, jobs.poll(10, TimeUnit.SECONDS).get("schedulerId").asText());
        assertNotNull(jdbc.queryForObject("SELECT last_startup_time FROM scheduler WHERE scheduler_id = ?",
                java.sql.Timestamp.class, later));
    }

    @Test
    void statusAndHistoryAreReadFromTheExecutor() throws Exception {
        JsonNode statuses = JSON.readTree(rest.postForObject("/scheduler/status",
                List.of(Map.of("schedulerId", "s1", "jobName", "FULL_REPORT", "executionTime", 5)), String.class));
        assertEquals("s1", statuses.at("/0/jobId").asText());
        assertEquals("FAILED", statuses.at("/0/status").asText());

        calls.clear();
        assertEquals(3, get("/scheduler/status/failed?domain=root").asLong());
        assertEquals("GET /executor/jobs/failed?domain=root&schedulerId=", calls.poll());
        JsonNode events = get("/scheduler/jobs/all?schedulerId=s1");
        assertEquals("GET /executor/jobs?schedulerId=s1&count=20&offset=0", calls.poll());
        assertEquals("COMPLETED", events.at("/0/status").asText());
        assertEquals("EMAIL", events.at("/0/result/output").asText());
    }

    private int create(String name, String cron, boolean once, String domain, String email) {
        Map<String, Object> template = Map.of("type", "AP_STATUS_REPORT", "name", name, "cron", cron,
                "executeOnce", once, "domain", domain, "parameters",
                List.of(Map.of("name", "output", "values", List.of(Map.of("type", "EMAIL", "value", email)))));
        return rest.postForEntity("/scheduler/create", template, String.class).getStatusCodeValue();
    }

    private JsonNode get(String path) throws IOException {
        return JSON.readTree(rest.getForObject(path, String.class));
    }

    /**
     * Answers the executor calls Bruce makes and records them.
     */
    private static HttpServer startExecutor() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/executor", exchange -> {
                String call = exchange.getRequestMethod() + " " + exchange.getRequestURI();
                JsonNode body = JSON.readTree(exchange.getRequestBody().readAllBytes());
                calls.add(call);
                String answer = "";
                if (call.equals("POST /executor")) {
                    jobs.add(body);
                } else if (call.equals("POST /executor/status")) {
                    answer = JSON.writeValueAsString(body.findValuesAsText("schedulerId").stream()
                            .map(id -> Map.of("jobId", id, "status", "FAILED", "reason", "no mail gateway")).toList());
                } else if (call.startsWith("GET /executor/jobs/failed")) {
                    answer = "3";
                } else if (call.startsWith("GET /executor/jobs")) {
                    answer = "[{\"id\":1,\"jobId\":\"j1\",\"status\":\"COMPLETED\","
                            + "\"executionDate\":\"2024-05-01T10:00:00.000+00:00\",\"result\":{\"output\":\"EMAIL\"}}]";
                } else if (call.startsWith("DELETE /executor/schedules/")) {
                    answer = call.substring(call.lastIndexOf('/') + 1);
                }
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
