/*
 * Builds the environment that every test class shares and provides the helpers they call against
 * it. beforeAll runs start only while httpPort is still 0. It then registers the instance in the
 * root context's global store, so JUnit calls close once, after all classes finish. start fills
 * the static fields that config, startNode2, writeHosts and the HTTP helpers read, so it must run
 * before any of them. Node 1 runs on a thread in the test JVM, which lets tests reach its
 * ApplicationContext directly. Both nodes share the database, the hosts file and the mercury
 * server, so data added by one test class stays visible to the later ones.
 */
package org.cyberix.softwlc.apb;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.extension.ExtensionContext.Namespace.GLOBAL;

import io.grpc.Server;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cyberix.mercury.enums.TariffAttributeType;
import org.cyberix.mercury.object.Tariff;
import org.cyberix.mercury.object.attr.TariffAttribute;
import org.cyberix.mercury.stub.MercuryStore;
import org.cyberix.mercury.stub.MercuryStubServer;
import org.cyberix.softwlc.apb.service.ApplicationContext;
import org.flywaydb.core.Flyway;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Starts one APB node through ApbServer.main for every test class, in cluster mode on loopback, on
 * its own MariaDB database "apb" (one user already stored, to be loaded at start) and with the
 * mercury stand-in. A second node runs in a child JVM once a test asks for it. All is stopped and
 * the database dropped when the tests end.
 */
public final class ApbFixture implements BeforeAllCallback, ExtensionContext.Store.CloseableResource {
    /**
     * sql, count and both node configs connect to this database as root with an empty password.
     * start and close use the server URL without a database so they can drop and recreate it.
     */
    static final String DB_URL = "jdbc:mysql://127.0.0.1:3306/apb";
    /**
     * A relative path, so each node resolves it against its working directory. The child JVM
     * inherits the test JVM's working directory because ProcessBuilder is given none.
     */
    static final String WEB = "src/main/web";

    /**
     * Stays 0 until start picks a port, so beforeAll also uses it as the "already started" flag.
     */
    static int httpPort;
    /**
     * Set only by startNode2.
     */
    static int node2HttpPort;
    /**
     * Named in both node configs, so rewriting it through writeHosts affects node 1 and node 2
     * alike.
     */
    static Path hostsFile;
    /**
     * Holds the tariff and user data that the mercury server answers from; tests read it to see
     * what the nodes pushed.
     */
    static MercuryStore mercury;
    private static Server mercuryServer;
    /**
     * Stays null until startNode2 launches the child process; close destroys it only if it was
     * started.
     */
    private static Process node2;
    /**
     * Written in start even though node 2 may never run, so startNode2 needs no knowledge of the
     * ports.
     */
    private static Path node2Config;

    /**
     * JUnit calls this for each class that uses the extension; the lock and the httpPort check
     * make start run only once even if classes begin concurrently.
     */
    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        synchronized (ApbFixture.class) {
            if (httpPort == 0) {
                start();
                // An entry in the root store is closed when the root context closes, which ties
                // close to the end of the whole run rather than to one class.
                context.getRoot().getStore(GLOBAL).put(ApbFixture.class, this);
            }
        }
    }

    private static void start() throws Exception {
        // These properties must be set before ApbServer.main runs in this JVM; startNode2 repeats
        // them as -D flags because a child process does not inherit them.
        System.setProperty("hazelcast.phone.home.enabled", "false");
        System.setProperty("hazelcast.local.localAddress", "127.0.0.1");
        System.setProperty("hazelcast.socket.bind.any", "false");
        // Dropping first means a database left behind by an aborted run cannot leak rows into this
        // one.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "");
             Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS apb");
            s.execute("CREATE DATABASE apb");
        }
        // Migrations run before the seed inserts and before any node starts, so the tables exist
        // for both.
        Flyway.configure().dataSource(DB_URL, "root", "").locations("classpath:db/migrations").load().migrate();
        // The row is inserted before node 1 starts so JobsTest can check that startup loads it
        // into the cache, including its sim_use of 2.
        sql("INSERT INTO users(user_hash, mac, username, ssid, radius_domain, mobility_domain, current_scenario_id, sim_use)"
                + " VALUES (UNHEX(MD5('aa:00:00:00:00:01|seeded|md-seed|Guest|hotel.root')),"
                + " 'aa:00:00:00:00:01', 'seeded', 'Guest', 'hotel.root', 'md-seed', 1, 2)");
        // Links one scenario to the seeded user through pid, looked up by username, because the
        // generated id is not known here.
        sql("INSERT INTO scenarios(pid, scenario_number, start_session) SELECT id, 1, TRUE FROM users WHERE username = 'seeded'");

        // Tariff T1 on hotel.root and the account "guest" on it are what RoamingProtocolTest later
        // reads back from this store.
        mercury = new MercuryStore(MercuryStubServer.loadAttributeFactory());
        Tariff tariff = new Tariff("Day", "hotel.root", "T1");
        tariff.setAttributes(List.of(new TariffAttribute("Cyberix-State-On-2", "=", "true", TariffAttributeType.PORTAL)));
        mercury.putTariff(tariff);
        mercury.createUser("guest", "hotel.root", "T1", List.of());
        // Port 0 lets the server pick a free port; config reads it back through getPort.
        mercuryServer = MercuryStubServer.start(0, mercury);

        Path dir = Files.createTempDirectory("apb-test");
        hostsFile = dir.resolve("hosts.json");
        // Tests that change the permitted host write this value back afterwards.
        writeHosts("192.0.2.10");
        // Both cluster ports are chosen up front so that each node's member list names both nodes.
        int hz1 = freePort();
        int hz2 = freePort();
        Path config = dir.resolve("node1.conf");
        // config(hz1, hz1, hz2) gives node 1 its own port hz1, while the member list holds both
        // ports.
        Files.writeString(config, config(hz1, hz1, hz2));
        node2Config = dir.resolve("node2.conf");
        Files.writeString(node2Config, config(hz2, hz1, hz2));

        httpPort = freePort();
        // Running main on a thread instead of a child JVM keeps node 1's ApplicationContext
        // singleton reachable from the tests; as a daemon, the thread does not keep the JVM alive.
        Thread node1 = new Thread(() -> ApbServer.main(new String[] {
                "-c", config.toString(), "-p", String.valueOf(httpPort), "-w", WEB}), "apb-node1");
        node1.setDaemon(true);
        node1.start();
        // Blocks until /apb/api/ answers 200, so no test runs against a node that is still
        // starting.
        awaitHttp(httpPort);
    }

    private static String config(int hzPort, int hz1, int hz2) {
        return """
                jdbc { url = "%s", username = "root", password = "", maxPoolSize = 2 }
                hostsFile = "%s"
                cache { port = %d, bootstrap.enabled = true, store.writePeriodSeconds = 1 }
                mercury { host = "127.0.0.1", port = %d }
                pingJob { subscribeIdleTimeout = 2s, messageIdleTimeout = 3s, pingIdleTimeout = 1s, interval = 1s }
                dbCleanJob { usersExpiredPeriodDays = 1, cronExprToCleanUsersTable = "* * * * * *" }
                cluster {
                  enabled = true
                  publicNodeAddress = "127.0.0.1:%d"
                  members = ["127.0.0.1:%d", "127.0.0.1:%d"]
                  notifications.publishPeriodSeconds = 1
                }
                """.formatted(DB_URL, hostsFile, hzPort, mercuryServer.getPort(), hzPort, hz1, hz2);
    }

    /** Starts the second cluster node in its own JVM, on the same database and hosts file. */
    static synchronized int startNode2() throws Exception {
        // Repeat calls find node2 set and return the same port without starting a second process.
        if (node2 == null) {
            node2HttpPort = freePort();
            // The child uses the same Java installation and classpath as the test JVM, so it runs
            // the same ApbServer classes.
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            // The -D flags mirror the properties set in start. Output and errors go together to
            // target/apb-node2.log, resolved against the working directory.
            node2 = new ProcessBuilder(java, "-Dhazelcast.phone.home.enabled=false",
                    "-Dhazelcast.local.localAddress=127.0.0.1", "-Dhazelcast.socket.bind.any=false",
                    "-cp", System.getProperty("java.class.path"), ApbServer.class.getName(),
                    "-c", node2Config.toString(), "-p", String.valueOf(node2HttpPort), "-w", WEB)
                    .redirectErrorStream(true)
                    .redirectOutput(Path.of("target", "apb-node2.log").toFile())
                    .start();
            // Returns only once node 2 answers 200, or fails after 60 seconds.
            awaitHttp(node2HttpPort);
        }
        return node2HttpPort;
    }

    /**
     * node2 is stopped and waited for first, so it no longer holds connections when the database
     * is dropped at the end.
     */
    @Override
    public void close() throws Exception {
        if (node2 != null) {
            node2.destroy();
            node2.waitFor();
        }
        // Closes node 1's in-process services; the node's thread is a daemon and needs no
        // stopping.
        ApplicationContext.getInstance().close();
        mercuryServer.shutdownNow();
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "");
             Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS apb");
        }
    }

    /**
     * Rewrites the file with a single entry that permits one host for the Guest/hotel.root domain
     * md-hosts. The nodes see the new content only once a test calls the reload endpoint.
     */
    static void writeHosts(String host) throws Exception {
        Files.writeString(hostsFile, """
                [{"permitted-ip-list": ["%s"],
                  "mobility-domain-list": [{"ssid": "Guest", "radius-domain": "hotel.root", "mobility-domain": "md-hosts"}]}]
                """.formatted(host));
    }

    /**
     * Opens a new connection for each statement, with no shared transaction between calls.
     */
    static void sql(String statement) throws Exception {
        try (Connection c = DriverManager.getConnection(DB_URL, "root", ""); Statement s = c.createStatement()) {
            s.execute(statement);
        }
    }

    /**
     * Returns the first column of the first row, so the query must yield at least one row, for
     * example SELECT COUNT(*).
     */
    static long count(String query) throws Exception {
        try (Connection c = DriverManager.getConnection(DB_URL, "root", ""); Statement s = c.createStatement();
             var rs = s.executeQuery(query)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    static HttpResponse<String> get(int port, String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + port + "/apb" + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The condition is checked before any sleep, so one that is already true returns at once.
     * Otherwise it is polled every 100 ms and fails the test after 15 seconds. Exceptions thrown
     * by the condition are not caught.
     */
    static void eventually(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "condition not reached in time");
            Thread.sleep(100);
        }
    }

    /**
     * An IOException such as a refused connection counts as "not listening yet". A non-200 status
     * also keeps polling, every 200 ms for up to 60 seconds.
     */
    private static void awaitHttp(int port) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try {
                if (get(port, "/api/").statusCode() == 200) {
                    return;
                }
            } catch (java.io.IOException notYet) {
                // not listening yet
            }
            assertTrue(System.currentTimeMillis() < deadline, "APB did not start on port " + port);
            Thread.sleep(200);
        }
    }

    /**
     * Binds port 0 on loopback to let the OS choose a port, then closes the socket and returns the
     * port number.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
