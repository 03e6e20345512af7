/*
 * Brings a database into shape at startup, handing tables, migrations, data and version lookup to
 * optional collaborators that are injected through setters. bootstrapSchema opens one connection,
 * takes a named server lock on it, and then runs these steps in order: create the database if
 * absent, create the schema if it holds no tables, migrate (or only log versions when migration is
 * off), then initialize data. Each collaborator gets that same connection through a
 * ConnectionProvider switched to the managed database. getCurrentVersion and getTargetVersion
 * expose the version provider to other callers.
 */
package org.cyberix.softwlc.springboot.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;

import org.cyberix.softwlc.springboot.database.autoconfigure.ConnectionProvider;
import org.cyberix.softwlc.springboot.database.autoconfigure.JdbcConfiguration;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class SchemaManager {

    private static final Logger log = LoggerFactory.getLogger(SchemaManager.class);

    /**
     * Appended to the database name to form the lock name, so database shop gives lock
     * shop.management_lock and bootstraps of different databases on one server do not block each
     * other.
     */
    private static final String LOCK_NAME = ".management_lock";

    private final String jdbcUrl;
    private final String database;
    private final Properties properties;

    private SchemaCreator schemaCreator;
    private SchemaInitializer schemaInitializer;
    private SchemaMigrator schemaMigrator;
    private SchemaVersionProvider schemaVersionProvider;
    /**
     * Bound to database.migrate, true by default; false makes migrateSchema log versions instead
     * of migrating.
     */
    private boolean migrate = true;

    public SchemaManager(JdbcConfiguration jdbcConfiguration) {
        this.jdbcUrl = jdbcConfiguration.getRootUrl();
        this.database = jdbcConfiguration.getDatabase();
        this.properties = jdbcConfiguration.getProperties();
    }

    /**
     * Creates and initializes db schema if doesn't exist
     */
    @PostConstruct
    public void bootstrapSchema() {
        log.info("Begin schema bootstrap");
        // One connection carries the lock and every step, because a named lock belongs to the
        // session that took it; try-with-resources closes it only after unlock has run.
        try (Connection connection = openConnection()) {
            // GET_LOCK waits for the lock practically indefinitely, so several instances starting
            // together run the bootstrap one at a time.
            lock(connection);
            try {
                // The database check has to come first, since the table lookup and wrap's
                // setCatalog both name the database and need it to exist.
                if (!databaseExists(connection))
                    createDatabase(connection);
                if (!schemaExists(connection))
                    createSchema(connection);
                // Migration and initialization run on every bootstrap, not only after creation, so
                // those collaborators must decide for themselves whether there is work to do.
                migrateSchema(connection);
                initializeSchema(connection);
            } finally {
                // Released in finally so that a failed step does not keep other instances waiting
                // on the lock.
                unlock(connection);
            }
        } catch (Exception e) {
            // Any failure, including unchecked ones from the steps, is rethrown unchecked, which
            // fails the @PostConstruct call and with it the bean's creation.
            throw new SchemaManagementException("Schema bootstrap failed", e);
        }
        log.info("Schema bootstrap completed");
    }

    /**
     * @return текущая версия схемы либо null если не удается определить версию, а также если не настроен {@link SchemaVersionProvider}
     */
    @Nullable
    public SchemaVersion getCurrentVersion() throws SQLException {
        if (schemaVersionProvider == null) {
            log.warn("No {} provided, schema version is unknown", SchemaVersionProvider.class.getSimpleName());
            return null;
        }
        // Holds the connection that is opened lazily inside the callback, so the finally block can
        // close it if the provider asked for one and do nothing if it did not.
        AtomicReference<Connection> connRef = new AtomicReference<>();
        try {
            // The callback opens a fresh connection that is already switched to the managed
            // database, apart from any bootstrap connection.
            return schemaVersionProvider.getCurrentVersion(() -> {
                connRef.set(wrap(openConnection()).getConnection());
                return connRef.get();
            });
        } finally {
            if (connRef.get() != null)
                connRef.get().close();
        }
    }

    /**
     * @return требуемая версия схемы либо null если не удается определить версию, а также если не настроен {@link SchemaVersionProvider}
     */
    @Nullable
    public SchemaVersion getTargetVersion() {
        if (schemaVersionProvider == null) {
            log.warn("No {} provided, schema version is unknown", SchemaVersionProvider.class.getSimpleName());
            return null;
        }
        // Needs no connection, so unlike getCurrentVersion it declares no SQLException.
        return schemaVersionProvider.getTargetVersion();
    }

    private void createDatabase(Connection connection) throws SQLException {
        log.info("Database \"{}\" does not exist, creating database", database);
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE DATABASE " + database + " CHARACTER SET utf8 COLLATE utf8_general_ci");
            log.info("Database created");
        }
    }

    private void createSchema(Connection connection) throws SQLException {
        // With no creator, an empty database is left without tables and the next bootstrap will
        // try creation again.
        if (schemaCreator != null) {
            log.info("Creating schema...");
            schemaCreator.createSchema(wrap(connection));
            log.info("Schema created");
        } else {
            log.warn("Skip schema creation as there is no {} provided", SchemaCreator.class.getSimpleName());
        }
    }

    private void migrateSchema(Connection connection) throws SQLException {
        ConnectionProvider connectionProvider = wrap(connection);
        if (migrate) {
            if (schemaMigrator != null) {
                log.info("Migrating schema...");
                SchemaVersion migratedVersion = schemaMigrator.migrate(connectionProvider);
                // A null result fails here with NullPointerException, which bootstrapSchema wraps
                // and reports as a failed bootstrap.
                Objects.requireNonNull(migratedVersion, "Migrated schema version must not be null");

                SchemaVersion targetVersion = getTargetVersion();
                // This calls the SchemaVersion overload of equals, because targetVersion's static
                // type is SchemaVersion, so versions match by their getValue strings: migrated 3
                // against target 4 throws, and a null target skips the check.
                if (targetVersion != null && !migratedVersion.equals(targetVersion)) {
                    throw new SchemaManagementException("Incomplete migration: migrated version " + migratedVersion.getValue() +
                            " does not equal to the proposed target version " + targetVersion.getValue());
                }

                log.info("Migration completed. Current schema version: {}", migratedVersion.getValue());
            } else {
                log.warn("Skip schema migration as there is no {} provided", SchemaMigrator.class.getSimpleName());
            }
        } else {
            log.warn("Migration was forcibly skipped");
            if (schemaVersionProvider != null) {
                // With migration off the versions are only logged, so a mismatch shows up in the
                // log but is never compared or thrown.
                SchemaVersion currentVersion = schemaVersionProvider.getCurrentVersion(connectionProvider);
                SchemaVersion targetVersion = schemaVersionProvider.getTargetVersion();
                log.warn("Current schema version: {}", currentVersion != null ? currentVersion.getValue() : null);
                // The provider may return null when it cannot determine the target version.
                log.warn("Proposed target version: {}", targetVersion != null ? targetVersion.getValue() : null);
            }
        }
    }

    private void initializeSchema(Connection connection) throws SQLException {
        if (schemaInitializer != null) {
            log.info("Initializing schema...");
            schemaInitializer.initialize(wrap(connection));
            log.info("Schema initialized");
        } else {
            log.warn("Skip schema initializing as there is no {} provided", SchemaInitializer.class.getSimpleName());
        }
    }

    private boolean databaseExists(Connection connection) throws SQLException {
        // Walks the server's catalog list and returns at the first name that exactly matches the
        // configured database.
        try (ResultSet schemas = connection.getMetaData().getCatalogs()) {
            while (schemas.next()) {
                if (schemas.getString("TABLE_CAT").equals(database))
                    return true;
            }
            return false;
        }
    }

    private boolean schemaExists(Connection connection) throws SQLException {
        // The schema counts as present when the database holds at least one base table; views
        // alone do not count. Going through wrap also switches this connection's catalog.
        try (ResultSet tables = wrap(connection).getConnection().getMetaData().getTables(database, null, "%", new String[]{"TABLE"})) {
            return tables.next();
        }
    }

    private void lock(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // MariaDB rejects the negative (infinite) timeout that MySQL accepts, and then takes no
            // lock; Integer.MAX_VALUE seconds works on both.
            statement.execute("SELECT GET_LOCK('" + database + LOCK_NAME + "', " + Integer.MAX_VALUE + ")");
        }
    }

    private void unlock(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("SELECT RELEASE_LOCK('" + database + LOCK_NAME + "')");
        }
    }

    private Connection openConnection() throws SQLException {
        return DriverManager.getConnection(jdbcUrl, properties);
    }

    private ConnectionProvider wrap(Connection connection) throws SQLException {
        // The bootstrap connection is opened without choosing a catalog, so the managed database
        // is selected here before any collaborator uses it.
        connection.setCatalog(database);
        // Hands out the same connection on every call; the connection stays owned by the caller,
        // which closes it.
        return () -> connection;
    }

    public SchemaCreator getSchemaCreator() {
        return schemaCreator;
    }

    /**
     * Optional: with no such bean the field stays null and createSchema logs a skip.
     */
    @Autowired(required = false)
    public void setSchemaCreator(SchemaCreator schemaCreator) {
        this.schemaCreator = schemaCreator;
    }

    public SchemaInitializer getSchemaInitializer() {
        return schemaInitializer;
    }

    /**
     * Optional: a null initializer makes initializeSchema log a skip.
     */
    @Autowired(required = false)
    public void setSchemaInitializer(SchemaInitializer schemaInitializer) {
        this.schemaInitializer = schemaInitializer;
    }

    public SchemaMigrator getSchemaMigrator() {
        return schemaMigrator;
    }

    /**
     * Optional: a null migrator makes migration log a skip even when migrate is true.
     */
    @Autowired(required = false)
    public void setSchemaMigrator(SchemaMigrator schemaMigrator) {
        this.schemaMigrator = schemaMigrator;
    }

    public SchemaVersionProvider getSchemaVersionProvider() {
        return schemaVersionProvider;
    }

    /**
     * Optional: without it the version getters return null and the post-migration target check is
     * skipped.
     */
    @Autowired(required = false)
    public void setSchemaVersionProvider(SchemaVersionProvider schemaVersionProvider) {
        this.schemaVersionProvider = schemaVersionProvider;
    }

    public boolean isMigrate() {
        return migrate;
    }

    @Value("${database.migrate:true}")
    public void setMigrate(boolean migrate) {
        this.migrate = migrate;
    }
}
