/*
 * Runs an SQL script on one JDBC connection as a single transaction. Lines are trimmed, lines
 * starting with # or -- are dropped, and the rest are joined into statements that end where a line
 * ends with a semicolon; each statement runs as soon as it is complete. A failure anywhere rolls
 * back the whole script, and the connection's earlier auto-commit setting is restored either way.
 */
package org.cyberix.softwlc.springboot.database;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

public class SqlScriptRunner {

    private static final Logger log = LoggerFactory.getLogger(SqlScriptRunner.class);

    private static final String LINE_SEPARATOR = System.lineSeparator();
    private static final String DEFAULT_DELIMITER = ";";

    private final Connection connection;

    public SqlScriptRunner(Connection connection) {
        this.connection = connection;
    }

    public void run(Resource resource) throws IOException, SQLException {
        try (Reader reader = new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8)) {
            run(reader);
        }
    }

    /**
     * Commit happens only after every statement has run; on failure, including the unchecked
     * wrapper thrown by execute, the transaction is rolled back and the same exception rethrown.
     */
    public void run(Reader reader) throws SQLException {
        boolean autoCommit = connection.getAutoCommit();

        try {
            connection.setAutoCommit(false);
            executeQueries(reader);
            connection.commit();
        } catch (Exception e) {
            log.error("Failed to execute script, rolling back connection", e);
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(autoCommit);
        }
    }

    private void executeQueries(Reader reader) {
        StringBuilder command = new StringBuilder();
        getLines(reader).forEach(line -> {
            // Only a trailing semicolon ends a statement: the lines CREATE TABLE t ( / id INT / );
            // become one command joined by line separators with the semicolon dropped, while a
            // semicolon in mid-line stays inside the command.
            if (line.endsWith(DEFAULT_DELIMITER)) {
                command.append(line, 0, line.length() - 1);
                command.append(LINE_SEPARATOR);
                execute(command.toString());
                command.setLength(0);
            } else if (line.length() > 0) {
                command.append(line);
                command.append(LINE_SEPARATOR);
            }
        });
        // Text after the last semicolon still runs as a final statement.
        if (command.length() > 0)
            execute(command.toString());
    }

    private void execute(String command) {
        try (Statement statement = connection.createStatement()) {
            log.debug("Executing query: \n" + command);
            statement.execute(command);
        } catch (SQLException e) {
            throw new SchemaManagementException("Failed to execute query", e);
        }
    }

    /**
     * Reads the whole input before anything executes; comment markers are recognized only at the
     * start of a trimmed line.
     */
    private List<String> getLines(Reader reader) {
        return new BufferedReader(reader)
                .lines()
                .map(String::trim)
                .filter(line -> !StringUtils.startsWithAny(line, "#", "--"))
                .collect(Collectors.toList());
    }
}
