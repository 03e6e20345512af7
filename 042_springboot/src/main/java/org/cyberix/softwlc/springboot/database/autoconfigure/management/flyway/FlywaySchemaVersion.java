/*
 * Wraps a Flyway schema version string, built from a migration result, a MigrationVersion or a
 * plain string, and splits it at dots into numeric parts.
 */
package org.cyberix.softwlc.springboot.database.autoconfigure.management.flyway;

import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;
import org.cyberix.softwlc.springboot.database.SchemaVersion;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.output.MigrateResult;
import org.jetbrains.annotations.NotNull;

public class FlywaySchemaVersion implements SchemaVersion {
    private final String value;
    private final long[] parts;

    public FlywaySchemaVersion(MigrateResult result) {
        this(ObjectUtils.defaultIfNull(result.targetSchemaVersion, result.initialSchemaVersion));
    }

    public FlywaySchemaVersion(MigrationVersion version) {
        this(version.toString());
    }

    public FlywaySchemaVersion(String value) {
        this.value = value;
        // Example: 1.2.10 gives parts 1, 2 and 10. A part that is not a whole number makes
        // parseLong throw NumberFormatException.
        this.parts = Stream.of(this.value.split("\\."))
                .mapToLong(Long::parseLong)
                .toArray();
    }

    @NotNull
    @Override
    public String getValue() {
        return value;
    }

    @NotNull
    public long[] getParts() {
        // Returns the internal array itself, so writes by callers change this version's parts.
        return parts;
    }

    @Override
    public String toString() {
        return getValue();
    }
}
