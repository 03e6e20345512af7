/*
 * Integration test that creates, lists, triggers and deletes schedule templates through Bruce's
 * REST API while the jobs executor runs in the same JVM. Before the context starts, a registry
 * hook rebuilds the test database from three SQL scripts, boots the executor on a free port and
 * points Bruce at it. After all tests, the executor is closed and the database dropped. The tests
 * cover paging and filtering, a bad cron, a completed Quartz fire, a failed manual trigger, and
 * whether deletion clears parameters and the executor's history.
 */
package org.cyberix.softwlc.bruce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.cyberix.softwlc.bruce.scheduler.rest.client.JobsClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.loader.JarLauncher;
import org.springframework.boot.loader.LaunchedURLClassLoader;
import org.springframework.boot.loader.archive.JarFileArchive;
import org.springframework.boot.loader.jar.JarFile;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Bruce against the jobs executor, started in-process from its Boot jar (the test dependency).
 * Both use one MariaDB database, bruce_test, which also holds the executor's jobs, EMS and RADIUS
 * tables and is dropped at the end.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/bruce_test")
class BruceSchedulerServiceTest {

    /**
     * Server URL with no database, so the test database can be dropped and created; the database
     * name is appended wherever tables are needed.
     */
    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static AutoCloseable executor;

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private SchedulerFactoryBean quartz;
    @Autowired
    private JobsClient jobsClient;

    /**
     * Runs once before the Spring context is built, so the database and the executor exist before
     * Bruce starts and reads server.address.jobs.
     */
    @DynamicPropertySource
    static void executorAddress(DynamicPropertyRegistry registry) throws Exception {
        exec(SERVER, "DROP DATABASE IF EXISTS bruce_test", "CREATE DATABASE bruce_test");
        // Each script loses its whole-line "--" comments and is split at a semicolon followed by a
        // newline. For example, "CREATE TABLE a (...);\nINSERT ...;\n" yields two statements plus
        // a trailing blank piece, which exec skips.
        for (String file : new String[] {"../019_softwlc/src/main/resources/db/jobs.sql", "../db/cyberix_ems.sql", "../db/radius.sql"}) {
            exec(SERVER + "bruce_test", Files.readString(Path.of(file)).replaceAll("(?m)^--.*$", "").split(";\\s*\\n"));
        }
        int port = freePort();
        // A second free port on which nothing is started. The executor's NGW and MongoDB addresses
        // point there, so those calls are refused, as the trigger test expects.
        int closed = freePort();
        executor = startExecutor("--server.port=" + port, "--server.address=127.0.0.1", "--services.ngw.port=" + closed,
                "--spring.data.mongodb.uri=mongodb://127.0.0.1:" + closed + "/jobs",
                "--spring.jobsdatasource.jdbc-url=jdbc:mysql://127.0.0.1:3306/bruce_test",
                "--spring.emsdatasource.jdbc-url=jdbc:mysql://127.0.0.1:3306/bruce_test",
                "--spring.radiusdatasource.jdbc-url=jdbc:mysql://127.0.0.1:3306/bruce_test");
        registry.add("server.address.jobs", () -> "http://127.0.0.1:" + port);
    }

    @AfterAll
    static void stop() throws Exception {
        executor.close();
        exec(SERVER, "DROP DATABASE bruce_test");
    }

    @Test
    void createListAndDeleteSchedules() throws Exception {
        // An identical second create is refused with 409. The next two templates land under root.a
        // and root.a.b, the last under root.b.
        assertEquals(204, create("weekly", "0 0 3 ? * MON", false, "root.a", param("output", "EMAIL", "ops@example.org")));
        assertEquals(409, create("weekly", "0 0 3 ? * MON", false, "root.a", param("output", "EMAIL", "ops@example.org")));
        assertEquals(204, create("monthly", "0 0 3 1 * ?", false, "root.a", param("output", "EMAIL", "boss@example.org")));
        assertEquals(204, create("once", "0 0 0 1 1 ? 2099", true, "root.a.b", param("output", "EMAIL", "ops@example.org")));
        assertEquals(204, create("other", "0 0 3 1 * ?", false, "root.b", param("output", "EMAIL", "ops@example.org")));

        // Domain root.a includes its subdomain root.a.b, so three templates match and root.b's is
        // left out. In ascending order weekly comes first, so the page of two after offset 1 holds
        // monthly and once.
        JsonNode page = get("/scheduler/all?domain=root.a&direction=ASC&limit=2&offset=1");
        assertEquals(3, page.get("countRecords").asInt());
        assertEquals("monthly", page.at("/records/0/name").asText());
        assertEquals("once", page.at("/records/1/name").asText());
        // The email filter matches part of an address, so only the template mailing the boss
        // address is found.
        page = get("/scheduler/all?domain=root&filterName=email&filterValue=boss");
        assertEquals(1, page.get("countRecords").asInt());
        String monthly = page.at("/records/0/id").asText();

        // A template whose Quartz job is gone is still removed.
        quartz.getScheduler().deleteJob(JobKey.jobKey(monthly, "bruce_group"));
        rest.delete("/scheduler/remove?id=" + monthly);
        assertEquals(2, get("/scheduler/all?domain=root.a").get("countRecords").asInt());

        // findValuesAsText collects every "id" field in the response, which here are the ids of
        // the remaining records.
        List<String> ids = get("/scheduler/all?domain=root").findValuesAsText("id");
        assertEquals(204, rest.postForEntity("/scheduler/remove/all", ids, String.class).getStatusCodeValue());
        assertEquals(0, get("/scheduler/all?domain=root").get("countRecords").asInt());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM params", Integer.class));
    }

    @Test
    void templateWithAWrongCronIsNotKept() throws Exception {
        // XYZ is no weekday, so scheduling fails and the create must not answer 204; the listing
        // then shows that the template was not saved either.
        assertNotEquals(204, create("typo", "0 0 3 ? * XYZ", false, "typo.t", param("output", "EMAIL", "ops@example.org")));
        assertEquals(0, get("/scheduler/all?domain=typo.t").get("countRecords").asInt());
    }

    @Test
    void firedAndTriggeredJobsRunOnTheExecutor() throws Exception {
        // The Quartz fire: the report runs with the template's domain parameter.
        assertEquals(204, create("now", "* * * * * ?", true, "toor.f", param("domain", "String", "toor")));
        // This cron fires every second and runs once; the listing shows the executor's status
        // after the job ends.
        String now = awaitStatus("now", "COMPLETED").get("id").asText();
        JsonNode events = get("/scheduler/jobs/all?schedulerId=" + now);
        assertEquals("COMPLETED", events.at("/0/status").asText());
        assertTrue(events.at("/0/result/attachment_filename").asText().endsWith(".csv"));
        assertEquals("COMPLETED", jobsClient.getJobsBySchedulerId(now, 10, 0).get(0).getStatus());

        // Trigger now: the mail output fails, as no gateway answers.
        assertEquals(204, create("later", "0 0 0 1 1 ? 2099", false, "toor.f", param("domain", "String", "toor"),
                param("output", "EMAIL", "ops@example.org")));
        String later = get("/scheduler/all?domain=toor&filterName=reportName&filterValue=later").at("/records/0/id").asText();
        assertEquals(204, rest.postForEntity("/scheduler/trigger", List.of(later), String.class).getStatusCodeValue());
        // The executor's reason may carry surrounding whitespace, hence the trim.
        assertEquals("Cannot create file with NGW: Connection refused",
                awaitStatus("later", "FAILED").get("failureReason").asText().trim());

        JsonNode statuses = JSON.readTree(rest.postForObject("/scheduler/status",
                List.of(Map.of("schedulerId", later, "jobName", "AP_STATUS_REPORT", "executionTime", 0)), String.class));
        assertEquals("FAILED", statuses.at("/0/status").asText());
        // In domain toor only later failed; restricted to now's id, the failed count is zero.
        assertEquals(1, get("/scheduler/status/failed?domain=toor").asLong());
        assertEquals(0, get("/scheduler/status/failed?domain=toor&schedulerId=" + now).asLong());

        // Delete all removes the executor's history too.
        assertEquals(204, rest.postForEntity("/scheduler/remove/all", List.of(now, later), String.class).getStatusCodeValue());
        // After the deletion the executor lists no jobs for the template, and its job_batch table
        // is empty.
        assertEquals(0, get("/scheduler/jobs/all?schedulerId=" + now).size());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM job_batch", Integer.class));
    }

    /**
     * Posts one AP_STATUS_REPORT template and returns the HTTP status. Map.of rejects null values,
     * so every argument must be given.
     */
    private int create(String name, String cron, boolean once, String domain, Map<?, ?>... parameters) {
        Map<String, Object> template = Map.of("type", "AP_STATUS_REPORT", "name", name, "cron", cron,
                "executeOnce", once, "domain", domain, "parameters", List.of(parameters));
        return rest.postForEntity("/scheduler/create", template, String.class).getStatusCodeValue();
    }

    private static Map<String, Object> param(String name, String type, String value) {
        return Map.of("name", name, "values", List.of(Map.of("type", type, "value", value)));
    }

    /**
     * Waits until the listed template of that name shows the executor status, and returns it.
     */
    private JsonNode awaitStatus(String name, String status) throws Exception {
        // Polls up to 100 times with 100 ms pauses, so the status must appear within about ten
        // seconds.
        for (int i = 0; i < 100; i++) {
            JsonNode record = get("/scheduler/all?domain=toor&filterName=reportName&filterValue=" + name).at("/records/0");
            // While no record matches, at("/records/0") is a missing node whose status text is
            // empty, so the loop keeps waiting.
            if (status.equals(record.path("status").asText())) {
                return record;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(name + " never became " + status);
    }

    private JsonNode get(String path) throws IOException {
        return JSON.readTree(rest.getForObject(path, String.class));
    }

    /**
     * Binding port 0 lets the system pick a free port, which is released when the socket closes so
     * the caller can bind it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Runs the statements in order on one connection and skips the blank ones left by splitting;
     * the first failing statement throws and ends the run.
     */
    private static void exec(String url, String... statements) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url, "root", "");
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }

    /**
     * Starts the executor from its Boot jar in a class loader of its own, which sees only the
     * executor's classes, libraries and application.properties. Returns its context.
     */
    private static AutoCloseable startExecutor(String... args) throws Exception {
        // Takes the jar from which JarLauncher was loaded as the executor's Boot jar to launch.
        File jar = new File(JarLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ClassLoader loader = new ExecutorLauncher(jar).classLoader();
        // The executor's Spring start resolves classes and resources through the context class
        // loader. The loader is therefore switched to the executor's and restored in finally, even
        // when the start fails.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            // Only one Tomcat in the JVM may install its URL handler factory: leave it to Bruce's.
            loader.loadClass("org.apache.catalina.webresources.TomcatURLStreamHandlerFactory").getMethod("disable").invoke(null);
            // Reflection is needed because SpringApplication and the main class exist only in the
            // executor's loader. The returned context can be cast to AutoCloseable because that
            // platform interface is shared by both loaders.
            return (AutoCloseable) loader.loadClass("org.springframework.boot.SpringApplication")
                    .getMethod("run", Class.class, String[].class)
                    .invoke(null, loader.loadClass("org.cyberix.softwlc.JobsExecutorService"), args);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    private static class ExecutorLauncher extends JarLauncher {
        ExecutorLauncher(File jar) throws Exception {
            super(new JarFileArchive(jar));
        }

        ClassLoader classLoader() throws Exception {
            // Registers the handler for Boot's nested jar URLs, which the archive's class path
            // URLs use.
            JarFile.registerUrlProtocolHandler();
            return createClassLoader(getClassPathArchivesIterator());
        }

        @Override
        protected ClassLoader createClassLoader(URL[] urls) {
            // A non-exploded archive with the platform loader as parent, so none of Bruce's or the
            // test's classes are visible to the executor.
            return new LaunchedURLClassLoader(false, getArchive(), urls, ClassLoader.getPlatformClassLoader());
        }
    }
}
