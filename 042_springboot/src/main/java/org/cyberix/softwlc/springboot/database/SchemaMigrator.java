package org.cyberix.softwlc.springboot.database;

import java.sql.SQLException;

import org.cyberix.softwlc.springboot.database.autoconfigure.ConnectionProvider;
import org.jetbrains.annotations.NotNull;

public interface SchemaMigrator {
    /**
     * Executes all database schema and data initialising needs and migrates to the latest schema version.
     *
     * @param connectionProvider database connection provider
     * @return result version
     * @throws SQLException if there is database error
     */
    @NotNull
    SchemaVersion migrate(@NotNull ConnectionProvider connectionProvider) throws SQLException;
}
