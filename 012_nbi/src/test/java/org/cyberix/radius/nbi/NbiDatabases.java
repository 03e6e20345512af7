/*
 * Sets up, once per JVM, the MariaDB databases, an in-memory MongoDB and the EMS server that the
 * NBI tests run against, and publishes where they live as system properties. start builds each
 * database in DATABASES from its script, seeds the domain tree, binds Mongo and EMS, and registers
 * a shutdown hook that stops both and drops the databases. DATABASES and KEYS are paired by index.
 * Because start is synchronized and returns early once ems is set, several test classes can call
 * it and only the first does the work.
 */
package org.cyberix.radius.nbi;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.cyberix.softwlc.ems.stub.EmsStubServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The databases of a test run (nbi_test_*, from the root db/ files and the portal schema, with the
 * domains root, hotel.root and office.root), an in-memory MongoDB, the EMS
 * stand-in on a free port, and the settings that point the service at them. Databases are dropped
 * when the JVM ends.
 */
final class NbiDatabases {
    static final String URL = "jdbc:mariadb://127.0.0.1:3306/";
    /**
     * Each row is {logical name, script}; a script starting with "classpath:" is read as a test
     * resource, any other is a file path resolved against the working directory.
     */
    static final String[][] DATABASES = {
        {"radius", "../db/radius.sql"}, {"cyberix_ems", "../db/cyberix_ems.sql"},
        {"wireless", "../db/wireless.sql"}, {"logs", "../db/logs.sql"},
        {"cyberix_auth_service", "../db/cyberix_auth_service.sql"}, {"portal", "classpath:db/portal.sql"},
        {"pcrf", "../026_hazelcast/src/main/resources/db/migrations/V1__pcrf.sql"}, {"ott", "../db/ott.sql"}
    };
    /**
     * KEYS[i] receives the URL of DATABASES[i], so both arrays must keep the same length and
     * order.
     */
    static final String[] KEYS = {"db.radius.url", "db.ems.url", "db.wireless.url", "db.logs.url", "db.auth.url", "db.portal.url",
        "db.pcrf.url", "db.ott.url"};
    static EmsStubServer ems;
    static MongoServer mongo;

    private NbiDatabases() {
    }

    static synchronized void start() throws Exception {
        // ems is only assigned after every database is built, so if an earlier step throws, the
        // next call starts again from the first database.
        if (ems != null) {
            return;
        }
        for (int i = 0; i < DATABASES.length; i++) {
            String db = name(DATABASES[i][0]);
            // Dropping before creating means leftovers from a run whose shutdown hook never ran
            // are wiped.
            execute(URL, "DROP DATABASE IF EXISTS " + db + "; CREATE DATABASE " + db);
            execute(URL + db, script(DATABASES[i][1]));
            System.setProperty(KEYS[i], URL + db);
        }
        // Ids matter to the tests: they add children under id 2 (hotel.root).
        execute(URL + name("cyberix_ems"), "INSERT INTO DOMAINS (id, parentId, name, fullName) VALUES (1, 0, 'root', 'root'),"
                + " (2, 1, 'hotel', 'hotel.root'), (3, 1, 'office', 'office.root')");
        System.setProperty("db.radius.replica.url", URL + name("radius"));
        System.setProperty("db.user", "root");
        System.setProperty("db.password", "");
        // Paths.get on the URI only works while /conf is a directory on disk, not an entry inside
        // a jar.
        System.setProperty("nbi.conf.dir", Paths.get(NbiDatabases.class.getResource("/conf").toURI()).toString());
        mongo = new MongoServer(new MemoryBackend());
        String mongoUri = "mongodb://127.0.0.1:" + mongo.bind().getPort();
        System.setProperty("mongo.pcrf.uri", mongoUri + "/pcrf");
        System.setProperty("mongo.wificab.uri", mongoUri + "/wificab");
        System.setProperty("cyberix.softwlc.nbi.test", "true");
        // The property is set from ems.getPort() after start, so the service uses the port the
        // server actually holds.
        ems = new EmsStubServer(freePort(), "127.0.0.1").start();
        System.setProperty("ems.nbi.port", String.valueOf(ems.getPort()));
        Runtime.getRuntime().addShutdownHook(new Thread(NbiDatabases::drop));
    }

    static String name(String db) {
        // With the default prefix, "radius" becomes "nbi_test_radius"; setting nbi.test.db.prefix
        // lets separate runs on one server use distinct databases.
        return System.getProperty("nbi.test.db.prefix", "nbi_test_") + db;
    }

    static void execute(String url, String sql) throws SQLException {
        // allowMultiQueries is required because the DROP/CREATE pair and the schema scripts send
        // several semicolon-separated statements in one execute.
        try (Connection connection = DriverManager.getConnection(url + "?user=root&allowMultiQueries=true");
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    private static String script(String location) throws Exception {
        if (location.startsWith("classpath:")) {
            // substring(10) strips the 10-character "classpath:" prefix, so
            // "classpath:db/portal.sql" becomes "/db/portal.sql".
            try (InputStream in = NbiDatabases.class.getResourceAsStream("/" + location.substring(10))) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return Files.readString(Path.of(location));
    }

    static int freePort() throws Exception {
        // Port 0 asks the OS for any free port, which is read back and the socket closed before
        // returning.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void drop() {
        ems.stop();
        mongo.shutdownNow();
        for (String[] db : DATABASES) {
            // Each drop has its own try, so one failing database does not stop the others from
            // being dropped.
            try {
                execute(URL, "DROP DATABASE IF EXISTS " + name(db[0]));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
