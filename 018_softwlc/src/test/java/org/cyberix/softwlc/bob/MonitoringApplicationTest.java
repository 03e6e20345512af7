package org.cyberix.softwlc.bob;

import static org.assertj.core.api.Assertions.assertThat;

import io.r2dbc.spi.ConnectionFactories;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.cyberix.softwlc.bob.scheduler.MonitoringScheduler;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * Runs the program through its main against a seeded MariaDB database "bob".
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MonitoringApplicationTest {

    /**
     * Of the four devices, the list tests expect only ap-one and ap-two. Because the application
     * runs with service.profile.id=7, only classes 1 to 3 of profile 7 (vsp, grTB, officeName) act
     * as filters. Value 999 hangs off class 4 of profile 8, so it never matches. ap-one's user24 2
     * and user50 3 give wifi-users 5. ap-two's NULL user50 makes its wifi-users come out 0, not 1.
     */
    private static final String SEED = """
            INSERT INTO DOMAINS(id, fullName) VALUES (1, 'sub.root'), (2, 'other.root');
            INSERT INTO DOMAIN_PARAMS(domain_id, param_name, param_value) VALUES (1, 'profile_id', '3,7'), (2, 'profile_id', '17');
            INSERT INTO CYBERIX_OBJ_GEO(pid, name, mac, ip, type, domain, house, street, zip, city, region, office,
                user24, user50, available, uptime, fwVersion, serialNumber) VALUES
              (1, 'ap-one', 'AA:BB:CC:00:00:01', '10.0.0.1', 'WEP', 'toor.bus.1eciffo', '1', 'Main', '101000', 'Moscow', 'Central', 'Off1', 2, 3, 1, 100, '1.0', 'SN1'),
              (2, 'ap-two', 'AA:BB:CC:00:00:02', '10.0.0.2', 'WOP', 'toor.bus', NULL, NULL, NULL, 'Tver', 'North', NULL, 1, NULL, 0, NULL, '1.1', 'SN2'),
              (3, 'ap-other', 'AA:BB:CC:00:00:03', '10.0.0.3', 'WEP', 'toor.rehto', '', '', '', '', '', '', 0, 0, 1, 1, '1.0', 'SN3'),
              (4, 'esr', 'AA:BB:CC:00:00:04', '10.0.0.4', 'ESR', 'toor.bus', '', '', '', '', '', '', 0, 0, 1, 1, '1.0', 'SN4');
            INSERT INTO PROFILE_CLASSES(id, profile_id, relation_id, name) VALUES (1, 7, 1, 'vsp'), (2, 7, 1, 'grTB'), (3, 7, 1, 'officeName'), (4, 8, 1, 'vsp');
            INSERT INTO PROFILE_VALUES(id, key_name, class_id, value) VALUES (10, 'toor.bus.1eciffo', 1, '555'),
              (11, 'toor.bus.1eciffo', 2, '38'), (12, 'toor.bus.1eciffo', 3, 'Main office'), (13, 'toor.bus', 1, '777'), (14, 'toor.bus', 4, '999');
            """;

    /**
     * Direct client to bob, used for seeding, for the row changes in the refresh test and for the
     * final drop.
     */
    private static DatabaseClient ems;
    /**
     * Open application shared by every test except the secured ones.
     */
    private static ConfigurableApplicationContext app;
    /**
     * Started only by the Order 4 test; it stays null if that test never ran, which stop allows
     * for.
     */
    private static ConfigurableApplicationContext secured;
    /**
     * Bound to the open application's port and sends no credentials.
     */
    private static WebTestClient client;

    /** Hands the started context to the test; registered through context.listener.classes. */
    public static class Started implements ApplicationListener<ApplicationReadyEvent> {
        /**
         * Static so startApp can read it right after main; each startup overwrites it, so startApp
         * must read it before another application starts.
         */
        static ConfigurableApplicationContext context;

        @Override
        public void onApplicationEvent(ApplicationReadyEvent event) {
            context = event.getApplicationContext();
        }
    }

    /**
     * The steps run in order: recreate the empty database, load schema and seed, then start the
     * application, whose first load needs the rows to be there.
     */
    @BeforeAll
    static void start() throws Exception {
        // This connection names no database because bob may not exist yet.
        run(DatabaseClient.create(ConnectionFactories.get("r2dbc:mysql://root@127.0.0.1:3306")),
                "DROP DATABASE IF EXISTS bob; CREATE DATABASE bob");
        ems = DatabaseClient.create(ConnectionFactories.get("r2dbc:mysql://root@127.0.0.1:3306/bob"));
        // The schema path is relative to the working directory, so the test must run from the
        // module directory. SEED goes after the schema so its tables exist.
        run(ems, Files.readString(Path.of("../db/cyberix_ems.sql")) + SEED);
        app = startApp("--auth.enabled=false");
        client = clientOf(app, null);
    }

    @AfterAll
    static void stop() {
        // Closed only here: closing one app stops the Reactor Netty resources that both share.
        for (ConfigurableApplicationContext context : new ConfigurableApplicationContext[]{secured, app}) {
            if (context != null) {
                context.close();
            }
        }
        // The database is dropped only after both contexts are closed, so no scheduled load still
        // reads from it.
        run(ems, "DROP DATABASE bob");
    }

    /**
     * The extras are added only when named by include. ap-one's apID comes back as its MAC in
     * lower case, and grTB 38 and officeName come from values 11 and 12. ap-two has no grTB value,
     * so it gets an empty string, and its NULL uptime is reported as 0.
     */
    @Test
    @Order(1)
    void listsDevicesWithProfileFiltersAndExtras() {
        client.get().uri("/GetAPList?include=ip&include=uptime&include=wifiusers").accept(MediaType.APPLICATION_JSON)
                .exchange().expectStatus().isOk().expectBody()
                .jsonPath("$.data.length()").isEqualTo(2)
                .jsonPath("$.data[?(@.apName=='ap-one')].apID").isEqualTo("aa:bb:cc:00:00:01")
                .jsonPath("$.data[?(@.apName=='ap-one')].apGroup").isEqualTo("office1.sub.root")
                .jsonPath("$.data[?(@.apName=='ap-one')].grTB").isEqualTo("38")
                .jsonPath("$.data[?(@.apName=='ap-one')].officeName").isEqualTo("Main office")
                .jsonPath("$.data[?(@.apName=='ap-one')].wifi-users").isEqualTo(5)
                .jsonPath("$.data[?(@.apName=='ap-two')].apGroup").isEqualTo("sub.root")
                .jsonPath("$.data[?(@.apName=='ap-two')].vsp").isEqualTo("777")
                .jsonPath("$.data[?(@.apName=='ap-two')].grTB").isEqualTo("")
                .jsonPath("$.data[?(@.apName=='ap-two')].uptime").isEqualTo(0)
                .jsonPath("$.data[?(@.apName=='ap-two')].wifi-users").isEqualTo(0)
                .jsonPath("$.data[?(@.apName=='ap-two')].ip").isEqualTo("10.0.0.2");
        // A quoted filter value '555' still matches ap-one. Without include=ip, the ip field is
        // absent.
        client.get().uri("/GetAPList?vsp='555'").accept(MediaType.APPLICATION_JSON).exchange().expectBody()
                .jsonPath("$.data.length()").isEqualTo(1)
                .jsonPath("$.data[0].apName").isEqualTo("ap-one")
                .jsonPath("$.data[0].ip").doesNotExist();
        // 999 is stored under a class of profile 8, which this application does not use, so no
        // device matches.
        client.get().uri("/GetAPList?vsp=999").accept(MediaType.APPLICATION_JSON).exchange().expectBody()
                .jsonPath("$.data.length()").isEqualTo(0);
    }

    @Test
    @Order(1)
    void filterValueWithPercentSignIsKept() {
        // The URI variable is percent-encoded by the client, so the server receives the literal
        // 100%; the request must succeed and match no device.
        client.get().uri("/GetAPList?vsp={vsp}", "100%").accept(MediaType.APPLICATION_JSON).exchange()
                .expectStatus().isOk().expectBody().jsonPath("$.data.length()").isEqualTo(0);
    }

    @Test
    @Order(2)
    void servesDetailStatusAndPerformanceByMac() {
        // MACs are looked up in either case. full-address joins zip, city, street and house with
        // ", ".
        client.get().uri("/GetAPDetail/AA:BB:CC:00:00:01").accept(MediaType.APPLICATION_JSON).exchange()
                .expectStatus().isOk().expectBody()
                .jsonPath("$.ip").isEqualTo("10.0.0.1")
                .jsonPath("$.office").isEqualTo("Off1")
                .jsonPath("$.full-address").isEqualTo("101000, Moscow, Main, 1")
                .jsonPath("$.serial-number").isEqualTo("SN1")
                .jsonPath("$.vsp").isEqualTo("555");
        // ap-two has NULL address parts, so full-address keeps only Tver, and its NULL office
        // comes back as an empty string.
        client.get().uri("/GetAPDetail/aa:bb:cc:00:00:02").accept(MediaType.APPLICATION_JSON).exchange()
                .expectBody().jsonPath("$.full-address").isEqualTo("Tver").jsonPath("$.office").isEqualTo("");
        client.get().uri("/GetAPAvailable/aa:bb:cc:00:00:01").accept(MediaType.APPLICATION_JSON).exchange()
                .expectBody().json("{\"available\":0,\"uptime\":100}");
        client.get().uri("/GetAPPerformance/aa:bb:cc:00:00:01").accept(MediaType.APPLICATION_JSON).exchange()
                .expectBody().json("{\"mac\":\"aa:bb:cc:00:00:01\",\"wifi-users\":5}");
        // ap-other is not served, so the endpoint answers 200 with an empty body rather than an
        // error.
        client.get().uri("/GetAPAvailable/aa:bb:cc:00:00:03").accept(MediaType.APPLICATION_JSON).exchange()
                .expectStatus().isOk().expectBody().isEmpty();
    }

    @Test
    @Order(3)
    void servesServiceInfoAndActuator() {
        // The expected array lists the names of profile 7's classes in the order of their ids.
        client.get().uri("/GetAllFilterFields").accept(MediaType.APPLICATION_JSON).exchange()
                .expectBody().json("[\"vsp\",\"grTB\",\"officeName\"]");
        client.get().uri("/GetVersion").accept(MediaType.APPLICATION_JSON).exchange()
                .expectBody().jsonPath("$.version").isNotEmpty();
        client.get().uri("/ReloadConfig").accept(MediaType.APPLICATION_JSON).exchange()
                .expectBody().json("{\"status\":\"ok\"}");
        client.get().uri("/actuator/health").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.status").isEqualTo("UP");
        // Metric names carry the bob_ prefix.
        client.get().uri("/actuator/prometheus").exchange().expectStatus().isOk()
                .expectBody(String.class).value(body -> assertThat(body).contains("bob_jvm_memory_used_bytes"));
    }

    @Test
    @Order(4)
    void sberbankMapperInShortModeBehindBasicAuth() throws Exception {
        // Port 0 makes the system pick a free port; the socket is closed at once so the H2 console
        // can bind to that port.
        int consolePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            consolePort = socket.getLocalPort();
        }
        // Runs with the alternative profile mapper, short domain mode and basic auth; the user
        // name given here is the one clientOf always sends.
        secured = startApp("--service.profile.mapper=sberbank", "--h2.console.enabled=true",
                "--h2.console.port=" + consolePort,
                "--domain.short.mode=true", "--auth.enabled=true", "--auth.username=zabbix", "--auth.password=secret");
        clientOf(secured, null).get().uri("/GetAPList").accept(MediaType.APPLICATION_JSON).exchange()
                .expectStatus().isUnauthorized();
        // A wrong password is refused even on the actuator, so auth covers those endpoints too.
        clientOf(secured, "wrong").get().uri("/actuator/health").exchange().expectStatus().isUnauthorized();
        // In this mode ap-one's apGroup is its grTB, region and officeName joined by "/": 38,
        // Central, Main office. ap-two has no grTB or officeName, so its apGroup is just its
        // region, North.
        clientOf(secured, "secret").get().uri("/GetAPList").accept(MediaType.APPLICATION_JSON).exchange()
                .expectStatus().isOk().expectBody()
                .jsonPath("$.data[?(@.apName=='ap-one')].apRtcGroup").isEqualTo("office1")
                .jsonPath("$.data[?(@.apName=='ap-one')].apGroup").isEqualTo("38/Central/Main office")
                .jsonPath("$.data[?(@.apName=='ap-one')].vspNumber").isEqualTo("555")
                .jsonPath("$.data[?(@.apName=='ap-one')].vspAddress").isEqualTo("101000, Moscow, Main, 1")
                .jsonPath("$.data[?(@.apName=='ap-two')].apGroup").isEqualTo("North");
    }

    @Test
    @Order(5)
    void enabledConsoleAcceptsLocalhostOnly() {
        // Depends on the Order 4 test having started the secured application with the console
        // enabled.
        Server console = secured.getBean(Server.class);
        assertThat(console.isRunning(false)).isTrue();
        // getAllowOthers false means the console takes connections from the local host only.
        assertThat(console.getService().getAllowOthers()).isFalse();
    }

    @Test
    @Order(5)
    void refreshKeepsServingAndForcedReadReplacesRows() throws Exception {
        // getLastUpdated stays at this value until a load is published; the wait loops below use
        // it for that reason.
        MonitoringScheduler scheduler = app.getBean(MonitoringScheduler.class);
        long published = scheduler.getLastUpdated();
        // Rows rewritten by a refresh that has not finished yet stay listed.
        scheduler.loadDevices(published + 1000).blockLast();
        // Both seeded devices are still listed after the extra load, as the comment above
        // requires.
        client.get().uri("/GetAPList").accept(MediaType.APPLICATION_JSON).exchange().expectBody()
                .jsonPath("$.data.length()").isEqualTo(2);

        // After this, pid 2 is gone, ap-one is renamed, and its vsp moves from 555 to 556 through
        // a new value row.
        run(ems, """
                UPDATE CYBERIX_OBJ_GEO SET name = 'ap-one-renamed' WHERE pid = 1;
                DELETE FROM CYBERIX_OBJ_GEO WHERE pid = 2;
                DELETE FROM PROFILE_VALUES WHERE id = 10;
                INSERT INTO PROFILE_VALUES(id, key_name, class_id, value) VALUES (20, 'toor.bus.1eciffo', 1, '556')""");
        client.post().uri("/ForceReadFromDB").accept(MediaType.APPLICATION_JSON).exchange()
                .expectBody().json("{\"status\":\"ok\"}");
        // The ok reply comes before new rows are published, so the test polls up to 100 times at
        // 100 ms, about 10 s, for getLastUpdated to move.
        for (int i = 0; i < 100 && scheduler.getLastUpdated() == published; i++) {
            Thread.sleep(100);
        }
        assertThat(scheduler.getLastUpdated()).isGreaterThan(published);

        client.get().uri("/GetAPList").accept(MediaType.APPLICATION_JSON).exchange().expectBody()
                .jsonPath("$.data.length()").isEqualTo(1)
                .jsonPath("$.data[0].apName").isEqualTo("ap-one-renamed")
                .jsonPath("$.data[0].vsp").isEqualTo("556");
        client.get().uri("/GetAPDetail/aa:bb:cc:00:00:01").accept(MediaType.APPLICATION_JSON).exchange()
                .expectStatus().isOk().expectBody().jsonPath("$.vsp").isEqualTo("556");
        // The deleted device is no longer found, so its detail has an empty body.
        client.get().uri("/GetAPDetail/aa:bb:cc:00:00:02").accept(MediaType.APPLICATION_JSON).exchange()
                .expectBody().isEmpty();
    }

    /**
     * Starts a full application on a free local port with the shared base arguments plus extra. It
     * registers Started through context.listener.classes so the new context can be read after
     * main. It returns only once the scheduler reports a first load, waiting up to about 10 s.
     */
    private static ConfigurableApplicationContext startApp(String... extra) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // service.profile.id=7 picks the profile whose classes the tests expect as filter fields.
        List<String> args = new ArrayList<>(List.of("--server.port=" + port, "--server.address=127.0.0.1",
                "--mysql.url=r2dbc:mysql://127.0.0.1:3306/bob", "--mysql.user=root", "--service.profile.id=7",
                "--context.listener.classes=" + Started.class.getName()));
        args.addAll(List.of(extra));
        MonitoringApplication.main(args.toArray(String[]::new));
        ConfigurableApplicationContext context = Started.context;
        MonitoringScheduler scheduler = context.getBean(MonitoringScheduler.class);
        // getLastUpdated is 0 until the first load is published; the assertion after the loop
        // fails the startup if it never is.
        for (int i = 0; i < 100 && scheduler.getLastUpdated() == 0; i++) {
            Thread.sleep(100);
        }
        assertThat(scheduler.getLastUpdated()).as("first load").isPositive();
        return context;
    }

    /**
     * The port comes from local.server.port, which the server sets once it has bound. A null
     * password sends no Authorization header; any other value sends basic auth with the fixed user
     * name.
     */
    private static WebTestClient clientOf(ConfigurableApplicationContext context, String password) {
        WebTestClient.Builder builder = WebTestClient.bindToServer()
                .baseUrl("http://127.0.0.1:" + context.getEnvironment().getProperty("local.server.port"));
        if (password != null) {
            builder.defaultHeaders(headers -> headers.setBasicAuth("zabbix", password));
        }
        return builder.build();
    }

    /**
     * Splits on every ';', so no statement may hold a semicolon inside a literal. Blank pieces,
     * such as the one after a trailing ';', are skipped. Each statement blocks until done, so they
     * run in order, and a failing one throws and stops the rest.
     */
    private static void run(DatabaseClient db, String script) {
        for (String statement : script.split(";")) {
            if (!statement.isBlank()) {
                db.sql(statement).then().block();
            }
        }
    }
}
