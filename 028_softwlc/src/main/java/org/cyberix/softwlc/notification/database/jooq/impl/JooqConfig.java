/*
 * Builds the jOOQ Configuration used by the DAOs in this package from a DataSource. The
 * constructor borrows one connection only to read its JDBC URL, maps the driver name in that URL
 * to a SQL dialect and closes the connection, then joins the data source and dialect with shared
 * render settings.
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

public class JooqConfig {
    private static final Pattern DRIVER_PATTERN = Pattern.compile("^jdbc:(\\w+):");
    private final Configuration config;

    public JooqConfig(DataSource dataSource) throws SQLException {
        SQLDialect dialect;
        try (Connection connection = dataSource.getConnection()) {
            dialect = guessDialect(connection);
        }
        config = getBasicConfiguration().set(dataSource).set(dialect);
    }

    private static SQLDialect guessDialect(Connection connection) throws SQLException {
        String url = connection.getMetaData().getURL();
        Matcher matcher = DRIVER_PATTERN.matcher(url);

        // A URL without the jdbc prefix fails here with IllegalArgumentException, while a
        // recognised prefix with an unknown driver fails below with DataAccessException.
        if (!matcher.find()) {
            throw new IllegalArgumentException("Unsupported connection URL: " + url);
        }

        String driver = matcher.group(1);
        SQLDialect dialect;
        switch (driver) {
            case "mysql":
                dialect = SQLDialect.MYSQL;
                break;
            case "h2":
                dialect = SQLDialect.H2;
                break;
            default:
                throw new DataAccessException("Unsupported driver: " + driver);
        }
        return dialect;
    }

    private static Configuration getBasicConfiguration() {
        // Catalog and schema names are left out of rendered SQL, identifiers keep their case and
        // keywords are written in upper case.
        return new DefaultConfiguration().set(
                new Settings()
                        .withRenderCatalog(false)
                        .withRenderSchema(false)
                        .withRenderNameStyle(RenderNameStyle.AS_IS)
                        .withRenderKeywordStyle(RenderKeywordStyle.UPPER)
        );
    }

    Configuration getConfiguration() {
        return config;
    }
}
