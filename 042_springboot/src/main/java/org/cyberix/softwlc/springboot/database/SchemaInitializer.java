package org.cyberix.softwlc.springboot.database;

import java.sql.SQLException;

import org.cyberix.softwlc.springboot.database.autoconfigure.ConnectionProvider;
import org.jetbrains.annotations.NotNull;

/**
 * Fills the schema with data; SchemaManager calls it on every bootstrap, after migration, so it
 * must tolerate repeated runs.
 */
public interface SchemaInitializer {
    /**
     * Initializes data inside database schema
     *
     * @param connectionProvider JDBC connection provider
     * @throws SQLException if there is database error
     */
    void initialize(@NotNull ConnectionProvider connectionProvider) throws SQLException;
}
