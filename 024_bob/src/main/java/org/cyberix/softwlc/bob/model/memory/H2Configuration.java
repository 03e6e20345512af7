/*
 * Sets up a named in-memory H2 database reached through R2DBC, plus the Spring beans that use it.
 * One connection factory feeds the DatabaseClient used by the custom repository and the
 * R2dbcEntityTemplate used by Spring Data repositories in this package. It also feeds an
 * initializer that creates DEVICES and PROFILES at startup. PROFILES gains one text column per
 * configured service profile field, so its schema follows configuration. An H2 web console can be
 * started on demand, and insert SQL is generated by the Oracle expression mode.
 */
package org.cyberix.softwlc.bob.model.memory;

import io.r2dbc.h2.H2ConnectionOption;
import io.r2dbc.spi.ConnectionFactories;
import io.r2dbc.spi.ConnectionFactory;
import io.r2dbc.spi.ConnectionFactoryOptions;
import io.r2dbc.spi.Option;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.bob.model.memory.mode.OracleExpressionMode;
import org.cyberix.softwlc.bob.model.memory.mode.SqlExpressionMode;
import org.h2.tools.Server;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.r2dbc.core.DefaultReactiveDataAccessStrategy;
import org.springframework.data.r2dbc.core.R2dbcEntityOperations;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.r2dbc.dialect.H2Dialect;
import org.springframework.data.r2dbc.repository.config.EnableR2dbcRepositories;
import org.springframework.r2dbc.connection.init.CompositeDatabasePopulator;
import org.springframework.r2dbc.connection.init.ConnectionFactoryInitializer;
import org.springframework.r2dbc.core.DatabaseClient;

@Configuration
@EnableR2dbcRepositories(basePackages = "org.cyberix.softwlc.bob.model.memory", entityOperationsRef = "memoryEntityTemplate")
public class H2Configuration {

    private final static Logger logger = LogManager.getLogger(H2Configuration.class);

    /**
     * Comma-separated in the property; each entry becomes a NOT NULL VARCHAR column of PROFILES.
     */
    @Value("${service.profile.fields}")
    private String[] serviceProfileFields;

    /**
     * Kept as a string because it is passed straight to H2 as the -webPort argument.
     */
    @Value("${h2.console.port:9111}")
    private String h2ConsolePort;

    /**
     * Named in-memory database, so every connection from this factory sees the same data within
     * the JVM.
     */
    private static final String URL = "r2dbc:h2:mem:///bobmemdb";
    private static final String USER = "sa";
    private static final String PASSWORD = "PASSWORD_PLACEHOLDER";

    /**
     * Turns off H2's JVM shutdown hook, which would otherwise close the database.
     */
    private static final String CLOSE_ON_EXIT = "FALSE";

    /**
     * A close delay of -1 keeps the in-memory database and its tables alive while no connection is
     * open. Without it, the data would vanish when the last connection closes.
     */
    private static final String DELAY = "-1";

    /**
     * Created only when h2.console.enabled is true; start() throws SQLException if the port cannot
     * be opened.
     */
    @Bean
    @ConditionalOnProperty(value = "h2.console.enabled", havingValue = "true")
    public Server getH2Server() throws SQLException {
        logger.error(() -> "Starting H2 web console on port " + h2ConsolePort);
        return Server.createWebServer("-webPort", h2ConsolePort).start();
    }

    @Bean
    @Qualifier("memoryConnectionFactory")
    public ConnectionFactory memoryConnectionFactory() {
        // H2-specific settings are passed as generic options under the H2ConnectionOption names.
        Option<String> delay = Option.valueOf(H2ConnectionOption.DB_CLOSE_DELAY.name());
        Option<String> dontCloseOnExit = Option.valueOf(H2ConnectionOption.DB_CLOSE_ON_EXIT.name());

        final ConnectionFactoryOptions options = ConnectionFactoryOptions
                .parse(URL)
                .mutate()
                .option(ConnectionFactoryOptions.PASSWORD, PASSWORD)
                .option(ConnectionFactoryOptions.USER, USER)
                .option(delay, DELAY)
                .option(dontCloseOnExit, CLOSE_ON_EXIT)
                .build();
        return ConnectionFactories.get(options);
    }

    @Bean
    @Qualifier("memoryDatabaseClient")
    public DatabaseClient memoryDatabaseClient(@Qualifier("memoryConnectionFactory") final ConnectionFactory connectionFactory) {
        // H2 bind markers let the named :param placeholders used in the repository queries be
        // bound by name.
        return DatabaseClient.builder()
                .connectionFactory(connectionFactory)
                .bindMarkers(H2Dialect.INSTANCE.getBindMarkersFactory())
                .build();
    }

    /**
     * The method name gives the bean name memoryEntityTemplate, which entityOperationsRef points
     * this package's repositories at.
     */
    @Bean
    @Qualifier("memoryTemplate")
    public R2dbcEntityOperations memoryEntityTemplate(final @Qualifier("memoryDatabaseClient") DatabaseClient databaseClient) {
        final DefaultReactiveDataAccessStrategy strategy = new DefaultReactiveDataAccessStrategy(H2Dialect.INSTANCE);
        return new R2dbcEntityTemplate(databaseClient, strategy);
    }

    @Bean
    public SqlExpressionMode sqlExpressionMode() {
        // Every insert statement built by the custom repository comes from this mode.
        return new OracleExpressionMode();
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Bean
    @Qualifier("memoryConnectionInitializer")
    public ConnectionFactoryInitializer memoryConnectionInitializer(@Qualifier("memoryConnectionFactory") final ConnectionFactory connectionFactory) {
        // Runs the populator against the in-memory factory at startup, before the repositories
        // read or write the tables.
        ConnectionFactoryInitializer initializer = new ConnectionFactoryInitializer();
        initializer.setConnectionFactory(connectionFactory);

        CompositeDatabasePopulator populator = new CompositeDatabasePopulator();

        TextDatabasePopulator textDatabasePopulator = new TextDatabasePopulator();
        // mac is case-insensitive, so MAC lookups ignore letter case. UNIQUE (pid) makes an insert
        // with an existing pid fail.
        textDatabasePopulator.addStatement(
                "CREATE TABLE IF NOT EXISTS DEVICES\n" +
                "(\n" +
                "  id           BIGINT        AUTO_INCREMENT PRIMARY KEY,\n" +
                "  pid          BIGINT        NOT NULL,\n" +
                "  zip          VARCHAR(255)  NOT NULL DEFAULT '',\n" +
                "  name         VARCHAR(255)  NOT NULL,\n" +
                "  mac          VARCHAR_IGNORECASE(255)  NOT NULL,\n" +
                "  fwVersion    VARCHAR(255)  NOT NULL,\n" +
                "  domain       VARCHAR(255)  NOT NULL,\n" +
                "  available    INT           NOT NULL,\n" +
                "  uptime       BIGINT        NOT NULL,\n" +
                "  wifiUsers    INT           NOT NULL,\n" +
                "  office       VARCHAR(255)  NOT NULL DEFAULT '',\n" +
                "  city         VARCHAR(255)  NOT NULL DEFAULT '',\n" +
                "  house        VARCHAR(255)  NOT NULL DEFAULT '',\n" +
                "  street       VARCHAR(255)  NOT NULL DEFAULT '',\n" +
                "  region       VARCHAR(255)  NOT NULL DEFAULT '',\n" +
                "  district     VARCHAR(255)  NOT NULL DEFAULT '',\n" +
                "  ip           VARCHAR(255)  NOT NULL,\n" +
                "  serialNumber VARCHAR(255)  NOT NULL,\n" +
                "  updated      BIGINT        NOT NULL,\n" +
                "  UNIQUE (pid)\n" +
                ");"
        );
        // Base PROFILES columns only; H2 stores the unquoted keyName as KEYNAME, the column the
        // profile query filters on.
        textDatabasePopulator.addStatement(
                "CREATE TABLE IF NOT EXISTS PROFILES(id BIGINT AUTO_INCREMENT PRIMARY KEY, pid BIGINT NOT NULL, keyName VARCHAR(255) NOT NULL)"
        );

        // Must come after the CREATE TABLE statement. Each configured field is pasted into the DDL
        // as a column name, so it must be a valid identifier, and IF NOT EXISTS makes re-running
        // the script harmless. For example, fields ssid,vlan yield two ALTER statements adding
        // SSID and VLAN.
        for (String field : serviceProfileFields) {
            String statement = "ALTER TABLE PROFILES ADD COLUMN IF NOT EXISTS " + field + " VARCHAR(255) NOT NULL";
            textDatabasePopulator.addStatement(statement);
        }

        // The KEYNAME index serves the domain-based profile lookup; the DEVICES index covers
        // filtering devices by domain.
        textDatabasePopulator.addStatement("CREATE INDEX IF NOT EXISTS IDKNI1 ON PROFILES(KEYNAME);");
        textDatabasePopulator.addStatement("CREATE INDEX IF NOT EXISTS IDDNI1 ON DEVICES(DOMAIN);");

        populator.addPopulators(textDatabasePopulator);

        // The composite populator runs its statements in the order they were added.
        initializer.setDatabasePopulator(populator);
        return initializer;
    }

}
