/*
 * Builds the jOOQ Configuration shared by the database layer. The constructor opens one connection
 * only to read its JDBC URL, picks the SQL dialect from the driver name in that URL, then attaches
 * the data source and dialect to a base configuration with fixed rendering settings.
 */
package org.cyberix.softwlc.notification.database.jooq.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.jooq.Configuration;
import org.jooq.SQLDialect;
import org.jooq.conf.RenderKeywordStyle;
import org.jooq.conf.RenderNameStyle;
import org.jooq.conf.Settings;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DefaultConfiguration;

/**
 * Class to generate configuration for Jooq
 */
public class JooqConfig {

    private static final Pattern DRIVER_PATTERN = Pattern.compile("^jdbc:(\\w+):");

    private final Configuration config;

    public JooqConfig(DataSource dataSource) throws SQLException {
        SQLDialect dialect;
        // The connection is closed by try-with-resources as soon as the dialect is known; later
        // queries get their own connections from the data source.
        try (Connection connection = dataSource.getConnection()) {
            dialect = guessDialect(connection);
        }
        this.config = getBasicConfiguration()
                .set(dataSource)
                .set(dialect);
    }

    private static SQLDialect guessDialect(Connection connection) throws SQLException {
        String url = connection.getMetaData().getURL();
        Matcher matcher = DRIVER_PATTERN.matcher(url);
        // Only MySQL and H2 are accepted: a URL without a jdbc:name: prefix throws
        // IllegalArgumentException, and any other driver name throws DataAccessException.
        if (!matcher.find()) {
            throw new IllegalArgumentException("Unsupported connection URL: " + url);
        }
        String driver = matcher.group(1);
        switch (driver) {
            case "mysql":
                return SQLDialect.MYSQL;
            case "h2":
                return SQLDialect.H2;
            default:
                throw new DataAccessException("Unsupported driver: " + driver);
        }
    }

    private static Configuration getBasicConfiguration() {
        // Rendered SQL uses unqualified table names, as-is identifier case and upper-case
        // keywords.
        return new DefaultConfiguration()
                .set(new Settings()
                        .withRenderCatalog(false)
                        .withRenderSchema(false)
                        .withRenderNameStyle(RenderNameStyle.AS_IS)
                        .withRenderKeywordStyle(RenderKeywordStyle.UPPER));
    }

    /**
     * Returns Jooq configuration
     *
     * @return configuration
     */
    Configuration getConfiguration() {
        return config;
    }
}
