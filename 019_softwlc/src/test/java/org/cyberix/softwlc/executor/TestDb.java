/*
 * Recreates the test database from scratch, loads the schema scripts into it, and points the
 * executor's three data sources at it through the property registry. exec runs statements on one
 * connection as root with an empty password.
 */
package org.cyberix.softwlc.executor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.test.context.DynamicPropertyRegistry;

/**
 * The module's own MariaDB database, holding the jobs, EMS and RADIUS tables; every data source of
 * the executor points at it.
 */
final class TestDb {
    static final String NAME = "executor_test";
    static final String URL = "jdbc:mysql://127.0.0.1:3306/" + NAME;

    private TestDb() {
    }

    static void create(DynamicPropertyRegistry registry) throws Exception {
        // Dropping first makes every test class start from an empty database, even after an
        // earlier run that did not clean up.
        exec("jdbc:mysql://127.0.0.1:3306/", "DROP DATABASE IF EXISTS " + NAME, "CREATE DATABASE " + NAME);
        for (String file : new String[] {"src/main/resources/db/jobs.sql", "../db/cyberix_ems.sql", "../db/radius.sql"}) {
            // Strips whole-line SQL comments first, so that a semicolon inside a comment cannot
            // split a statement.
            String sql = Files.readString(Path.of(file)).replaceAll("(?m)^--.*$", "");
            // Splits at each semicolon that ends a line; the relative paths are resolved from the
            // working directory.
            exec(URL, sql.split(";\\s*\\n"));
        }
        for (String ds : new String[] {"jobsdatasource", "emsdatasource", "radiusdatasource"}) {
            // All three data sources share one database, so jobs, EMS and RADIUS tables sit side
            // by side.
            registry.add("spring." + ds + ".jdbc-url", () -> URL);
        }
    }

    static void drop() throws SQLException {
        exec("jdbc:mysql://127.0.0.1:3306/", "DROP DATABASE IF EXISTS " + NAME);
    }

    static void exec(String url, String... statements) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url, "root", "");
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                // Skips the empty pieces that splitting leaves, for example after the last
                // semicolon of a script.
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }
}
