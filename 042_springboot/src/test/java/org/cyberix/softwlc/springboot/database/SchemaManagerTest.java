/*
 * Tests SchemaManager against a local MariaDB server as root, dropping springboot_database before
 * each database test and after all of them. The Spring test checks three things: the lock is held
 * while initializers run, the migration applies, and Hikari takes the database.* keys. Other tests
 * drive SchemaManager and FlywayMigrator directly, and the last three parse versions and URLs
 * without a server.
 */
package org.cyberix.softwlc.springboot.database;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cyberix.softwlc.springboot.database.autoconfigure.JdbcConfiguration;
import org.cyberix.softwlc.springboot.database.autoconfigure.management.SchemaManagementConfiguration;
import org.cyberix.softwlc.springboot.database.autoconfigure.management.flyway.FlywayMigrator;
import org.cyberix.softwlc.springboot.database.autoconfigure.management.flyway.FlywaySchemaVersion;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SchemaManagerTest {
    private static final String ROOT_URL = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String DATABASE = "springboot_database";

    /**
     * Static because the lockProbe bean writes it during bootstrap and the test reads it after
     * startup.
     */
    static final AtomicBoolean lockHeldDuringBootstrap = new AtomicBoolean();

    @Configuration
    @EnableAutoConfiguration
    static class App {
        /**
         * Asks MariaDB whether the lock named after the database plus ".management_lock" is held
         * by this same connection. This is true only if bootstrap holds the lock on the connection
         * it passes to initializers.
         */
        @Bean
        SchemaInitializer lockProbe() {
            return connections -> {
                try (Statement st = connections.getConnection().createStatement();
                     ResultSet rs = st.executeQuery("SELECT IS_USED_LOCK('" + DATABASE + ".management_lock') = CONNECTION_ID()")) {
                    // IS_USED_LOCK returns NULL when the lock is free, and getBoolean reads the
                    // resulting NULL comparison as false.
                    lockHeldDuringBootstrap.set(rs.next() && rs.getBoolean(1));
                }
            };
        }
    }

    /**
     * Also called first in each database test, so every bootstrap starts with no database.
     */
    @AfterAll
    static void dropDatabase() throws SQLException {
        try (Connection c = DriverManager.getConnection(ROOT_URL, "root", "");
             Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + DATABASE);
        }
    }

    @Test
    void bootstrapCreatesDatabaseMigratesAndPoolUsesDatabaseKeys() throws SQLException {
        dropDatabase();
        // The URL names a database that does not exist yet, so bootstrap must create it before
        // applying classpath:test-migration.
        try (var context = new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).properties(
                "schema-management.enabled=true",
                "schema-management.flyway.locations=classpath:test-migration",
                "database.user=root",
                "database.password=",
                "database.jdbc.url=" + ROOT_URL + DATABASE,
                "database.jdbc.driverClass=org.mariadb.jdbc.Driver",
                "database.jdbc.properties.connectTimeout=5000",
                "database.pool.connectionTimeout=5s",
                "database.pool.validationTimeout=2s",
                "database.pool.min=1",
                "database.pool.max=2").run()) {
            assertTrue(lockHeldDuringBootstrap.get());
            var pool = context.getBean(HikariDataSource.class);
            assertEquals(ROOT_URL + DATABASE, pool.getJdbcUrl());
            assertEquals(2, pool.getMaximumPoolSize());
            // The pool's "5s" connection timeout becomes 5000 ms on the pool.
            assertEquals(5000, pool.getConnectionTimeout());
            // The jdbc.properties entry reaches the driver unchanged as the text "5000".
            assertEquals("5000", pool.getDataSourceProperties().getProperty("connectTimeout"));
            // Version 1 must be the highest successful entry in schema_history, and the migrated
            // probe table must accept a row.
            try (Connection c = pool.getConnection(); Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT MAX(version) FROM schema_history WHERE success")) {
                st.execute("INSERT INTO probe VALUES (1)");
                assertTrue(rs.next());
                assertEquals("1", rs.getString(1));
            }
            assertEquals("1", context.getBean(SchemaManager.class).getCurrentVersion().getValue());
        }
    }

    @Test
    void schemaCreatorRunsOnFreshDatabaseWhileOtherDatabasesHoldTables() throws SQLException {
        dropDatabase();
        // Only a schema creator is set, with no migrator or version provider.
        var manager = new SchemaManager(new JdbcConfiguration("root", "", ROOT_URL + DATABASE));
        manager.setSchemaCreator(connections -> {
            try (Statement st = connections.getConnection().createStatement()) {
                st.execute("CREATE TABLE probe (id INT PRIMARY KEY)");
            }
        });
        // The creator must run because this database is new, whatever tables other databases on
        // the server hold. The insert below fails if probe was not created.
        manager.bootstrapSchema();
        try (Connection c = DriverManager.getConnection(ROOT_URL + DATABASE, "root", "");
             Statement st = c.createStatement()) {
            st.execute("INSERT INTO probe VALUES (1)");
        }
    }

    @Test
    void repeatableMigrationBesideVersionedOnesMigrates() throws SQLException {
        dropDatabase();
        var jdbc = new JdbcConfiguration("root", "", ROOT_URL + DATABASE);
        // A versioned and a repeatable location are combined, and one FlywayMigrator serves as
        // both migrator and version provider.
        var flyway = new SchemaManagementConfiguration.FlywayConfiguration();
        flyway.setLocations("classpath:test-migration", "classpath:test-repeatable");
        var migrator = new FlywayMigrator(flyway, jdbc);
        var manager = new SchemaManager(jdbc);
        manager.setSchemaMigrator(migrator);
        manager.setSchemaVersionProvider(migrator);
        manager.bootstrapSchema();
        // Repeatable migrations carry no version, so the current version stays at 1.
        assertEquals("1", manager.getCurrentVersion().getValue());
    }

    @Test
    void timestampVersionParses() {
        // A fourteen-digit version is a single part and is not split.
        assertEquals("[20240101120000]", Arrays.toString(new FlywaySchemaVersion("20240101120000").getParts()));
    }

    @Test
    void rootUrlKeepsQueryParametersWithoutDatabase() {
        var jdbc = new JdbcConfiguration("root", "", ROOT_URL + DATABASE + "?connectTimeout=5000");
        // Only the database path is dropped; the query string stays after the trailing slash.
        assertEquals(ROOT_URL + "?connectTimeout=5000", jdbc.getRootUrl());
    }

    @Test
    void jdbcUrlWithoutDatabaseIsRejected() {
        // A URL that ends at host and port names no database, so it is rejected.
        assertThrows(IllegalArgumentException.class, () -> new JdbcConfiguration("root", "", "jdbc:mariadb://127.0.0.1:3306"));
    }
}
