/*
 * Applies Flyway migrations to the database described by JdbcConfiguration and reports the current
 * and latest available schema versions. Every constructor leads to initFlyway, which builds a
 * single Flyway instance from the flyway section and the JDBC settings. migrate and the version
 * getters then reuse that instance. Each getInfo call queries Flyway afresh and reduces the result
 * to the current version, the highest resolved version and the pending count.
 */
package org.cyberix.softwlc.springboot.database.autoconfigure.management.flyway;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.cyberix.softwlc.springboot.database.SchemaManagementException;
import org.cyberix.softwlc.springboot.database.SchemaMigrator;
import org.cyberix.softwlc.springboot.database.SchemaVersionProvider;
import org.cyberix.softwlc.springboot.database.autoconfigure.ConnectionProvider;
import org.cyberix.softwlc.springboot.database.autoconfigure.JdbcConfiguration;
import org.cyberix.softwlc.springboot.database.autoconfigure.management.SchemaManagementConfiguration;
import org.cyberix.softwlc.springboot.util.DatabaseStringTools;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.Location;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationInfoService;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.configuration.FluentConfiguration;
import org.flywaydb.core.api.output.MigrateResult;
import org.flywaydb.core.api.resolver.ResolvedMigration;
import org.flywaydb.core.internal.info.MigrationInfoImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.flyway.FlywayConfigurationCustomizer;

@Slf4j
public class FlywayMigrator implements SchemaMigrator, SchemaVersionProvider {
    private final Flyway flyway;

    public FlywayMigrator(JdbcConfiguration jdbcConfiguration) {
        // Uses a fresh FlywayConfiguration, so the history table is schema_history and the
        // location list is empty.
        this(new SchemaManagementConfiguration.FlywayConfiguration(), jdbcConfiguration, null);
    }

    public FlywayMigrator(
            SchemaManagementConfiguration.FlywayConfiguration flywayConfiguration,
            JdbcConfiguration jdbcConfiguration) {
        this(flywayConfiguration, jdbcConfiguration, null);
    }

    public FlywayMigrator(
            SchemaManagementConfiguration.FlywayConfiguration flywayConfiguration,
            JdbcConfiguration jdbcConfiguration,
            ObjectProvider<FlywayConfigurationCustomizer> customizers) {
        this.flyway = initFlyway(flywayConfiguration, jdbcConfiguration, customizers);
    }

    private Flyway initFlyway(
            @NotNull SchemaManagementConfiguration.FlywayConfiguration flywayConfiguration,
            @NotNull JdbcConfiguration jdbcConfiguration,
            @Nullable ObjectProvider<FlywayConfigurationCustomizer> customizers) {
        Objects.requireNonNull(flywayConfiguration, "Flyway configuration must not be null");
        Objects.requireNonNull(jdbcConfiguration, "JDBC configuration must not be null");

        // Disabling clean makes flyway.clean refuse to wipe the schema.
        // ignoreFutureMigrations(false) treats applied versions newer than any local migration as
        // errors instead of ignoring them.
        FluentConfiguration configuration = Flyway.configure()
                .encoding(StandardCharsets.UTF_8)
                .table(flywayConfiguration.getHistoryTable())
                .cleanDisabled(true)
                .ignoreFutureMigrations(false)
                .dataSource(jdbcConfiguration.getUrl(), jdbcConfiguration.getUser(), jdbcConfiguration.getPassword());

        // Locations are set only for a non-null result. With null, Flyway keeps its default
        // locations, while an empty list still passes an empty array.
        Optional.ofNullable(getLocations(flywayConfiguration)).ifPresent(configuration::locations);

        // For compatibility with spring configuration customizers of standard flyway configuration
        if (customizers != null) {
            // Customizers run in ordered-stream order after the settings above, so they can
            // override any of them.
            customizers.orderedStream().forEach((customizer) -> customizer.customize(configuration));
        }
        // FLYWAY_ environment variables are applied after the customizers and so take precedence
        // over them.
        configuration.envVars();

        return configuration.load();
    }

    @Override
    @NotNull
    public FlywaySchemaVersion migrate(@NotNull ConnectionProvider connectionProvider) throws FlywayException {
        // The info is read before migrating only for the log lines. It still throws
        // SchemaManagementException when no versioned migration is resolved, which stops the call
        // before any migration runs.
        var info = getInfo();

        log.info("Current schema version: {}", info.getCurrentVersion());
        log.info("Latest available migration version: {}", info.getTargetVersion());
        log.info("Migrations to be applied: {}", info.getMigrationsCount());
        log.info("Executing migrations...");

        MigrateResult result = flyway.migrate();

        log.info("Migration completed: {}", DatabaseStringTools.toString(result));
        // The returned version is the result's target version, or its initial version when the
        // target is null.
        return new FlywaySchemaVersion(result);
    }

    @Override
    @Nullable
    public FlywaySchemaVersion getCurrentVersion(@NotNull ConnectionProvider connectionProvider) {
        // Null when Flyway reports no current migration, as for a database with no applied
        // migrations.
        return getInfo().getCurrentVersion();
    }

    @Override
    @NotNull
    public FlywaySchemaVersion getTargetVersion() {
        return getInfo().getTargetVersion();
    }

    @Nullable
    private Location[] getLocations(SchemaManagementConfiguration.FlywayConfiguration configuration) {
        // A null configuration or list gives null, so the caller leaves Flyway's locations
        // untouched. Null entries are skipped.
        if (configuration == null || configuration.getLocations() == null) {
            return null;
        }
        return configuration.getLocations()
                .stream()
                .filter(Objects::nonNull)
                .map(Location::new)
                .toArray(Location[]::new);
    }

    private FlywayMigrationInfo getInfo() {
        return new FlywayMigrationInfo(flyway.info());
    }

    private static class FlywayMigrationInfo {
        private final FlywaySchemaVersion currentVersion;
        private final FlywaySchemaVersion targetVersion;
        private final int migrationsCount;

        private FlywayMigrationInfo(MigrationInfoService info) {
            MigrationInfo[] all = info.all();
            MigrationInfo current = info.current();
            MigrationInfo[] pending = info.pending();
            currentVersion = Optional.ofNullable(current)
                    .map(c -> new FlywaySchemaVersion(c.getVersion()))
                    .orElse(null);
            // Example: with versions 1 and 2 applied and files for 1, 2 and 3 found, current is 2,
            // target is 3 and one migration is pending.
            targetVersion = new FlywaySchemaVersion(getLastResolved(all));
            migrationsCount = pending.length;
        }

        @NotNull
        private MigrationVersion getLastResolved(MigrationInfo[] allMigrations) {
            // Walks the migrations from last to first in MigrationInfo's natural order. It skips
            // entries with no resolved migration, such as applied versions whose file is gone, and
            // resolved ones without a version, such as repeatable migrations. The first version
            // left is the target.
            return Arrays.stream(allMigrations)
                    .sorted(Collections.reverseOrder())
                    .map(MigrationInfoImpl.class::cast)
                    .map(MigrationInfoImpl::getResolvedMigration)
                    .filter(Objects::nonNull)
                    .filter(resolved -> resolved.getVersion() != null)
                    .findFirst()
                    .map(ResolvedMigration::getVersion)
                    .orElseThrow(() -> new SchemaManagementException("No initial flyway migration found"));
        }

        public FlywaySchemaVersion getCurrentVersion() {
            return currentVersion;
        }

        public FlywaySchemaVersion getTargetVersion() {
            return targetVersion;
        }

        public int getMigrationsCount() {
            return migrationsCount;
        }
    }
}
