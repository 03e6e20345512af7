package org.cyberix.softwlc.springboot.database;

import java.sql.SQLException;

import org.cyberix.softwlc.springboot.database.autoconfigure.ConnectionProvider;
import org.jetbrains.annotations.NotNull;

/**
 * Implemented by beans that build the schema; SchemaManager calls it only when the database has no
 * tables yet.
 */
public interface SchemaCreator {

    /**
     * Creates database schema if needed
     *
     * @param connectionProvider JDBC connection provider
     * @throws SQLException if there is database error
     */
    void createSchema(@NotNull ConnectionProvider connectionProvider) throws SQLException;
}
