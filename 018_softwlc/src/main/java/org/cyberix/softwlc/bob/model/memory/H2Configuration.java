/*
 * Sets up the in-memory H2 database behind the memory repositories: its connection factory, a
 * DatabaseClient with H2 bind markers, the entity template for those repositories, the
 * SqlExpressionMode for inserts, an optional web console, and an initializer that creates the
 * tables. The initializer's PROFILES columns come from service.profile.fields. The pivot query in
 * CustomMysqlDeviceRepositoryImpl reads the same property, so loaded profile maps line up with the
 * table.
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
@EnableR2dbcRepositories(basePackages = "org.cyberix.softwlc.bob.model.memory",
        entityOperationsRef = "memoryEntityTemplate")
public class H2Configuration {

    private static final Logger logger = LogManager.getLogger(H2Configuration.class);

    @Value("${service.profile.fields}")
    private String[] serviceProfileFields;

    /**
     * Console port, 9111 unless h2.console.port is set.
     */
    @Value("${h2.console.port:9111}")
    private String h2ConsolePort;

    @Value("${h2.console.web-external-names}")
    private String webExternalNames;

    @Value("${h2.user}")
    private String USER;

    @Value("${h2.password}")
    private String PASSWORD;

    /**
     * A named in-memory database, so every connection from this factory opens the same bobmemdb.
     */
    private static final String URL = "r2dbc:h2:mem:///bobmemdb";

    /**
     * FALSE stops H2 from closing the database in its JVM shutdown hook.
     */
    private static final String CLOSE_ON_EXIT = "FALSE";

    /**
     * A DB_CLOSE_DELAY of -1 keeps the in-memory data alive while no connection is open; otherwise
     * H2 drops the database when the last connection closes.
     */
    private static final String DELAY = "-1";

    @Bean
    @ConditionalOnProperty(value = "h2.console.enabled", havingValue = "true")
    public Server getH2Server() throws SQLException {
        logger.error(() -> "Starting H2 web console on port " + h2ConsolePort);
        // Created only when h2.console.enabled is "true". Without -webAllowOthers the console
        // accepts connections from localhost only.
        return Server.createWebServer(
                "-webExternalNames", webExternalNames,
                "-webPort", h2ConsolePort
        ).start();
    }

    @Bean
    @Qualifier("memoryConnectionFactory")
    public ConnectionFactory memoryConnectionFactory() {
        // The options are keyed by the H2ConnectionOption names and are passed as strings
        // alongside the URL, user and password.
        Option<String> delay = Option.valueOf(H2ConnectionOption.DB_CLOSE_DELAY.name());
        Option<String> dontCloseOnExit = Option.valueOf(H2ConnectionOption.DB_CLOSE_ON_EXIT.name());

        ConnectionFactoryOptions options = ConnectionFactoryOptions.parse(URL).mutate()
                .option(ConnectionFactoryOptions.PASSWORD, PASSWORD)
                .option(ConnectionFactoryOptions.USER, USER)
                .option(delay, DELAY)
                .option(dontCloseOnExit, CLOSE_ON_EXIT)
                .build();

        return ConnectionFactories.get(options);
    }

    @Bean
    @Qualifier("memoryDatabaseClient")
    public DatabaseClient memoryDatabaseClient(@Qualifier("memoryConnectionFactory")
                                               ConnectionFactory connectionFactory) {

        // The H2 dialect's bind markers let queries written with named parameters such as :mac run
        // on H2.
        return DatabaseClient.builder()
                .connectionFactory(connectionFactory)
                .bindMarkers(H2Dialect.INSTANCE.getBindMarkersFactory())
                .build();
    }

    @Bean
    @Qualifier("memoryTemplate")
    public R2dbcEntityOperations memoryEntityTemplate(@Qualifier("memoryDatabaseClient") DatabaseClient databaseClient) {
        // Serves the entityOperationsRef above, and the H2 dialect drives SQL generation for the
        // repositories' built-in methods.
        DefaultReactiveDataAccessStrategy strategy = new DefaultReactiveDataAccessStrategy(H2Dialect.INSTANCE);
        return new R2dbcEntityTemplate(databaseClient, strategy);
    }

    @Bean
    public SqlExpressionMode sqlExpressionMode() {
        // The expression mode that CustomMemoryDeviceRepositoryImpl.insertInTableByName uses to
        // build each insert statement.
        return new OracleExpressionMode();
    }

    @Bean
    @Qualifier("memoryConnectionInitializer")
    public ConnectionFactoryInitializer memoryConnectionInitializer(@Qualifier("memoryConnectionFactory")
                                                                    ConnectionFactory connectionFactory) {
        // The initializer runs the populator against the memory connection factory when the bean
        // is initialized. Each statement uses IF NOT EXISTS, so running them again on the
        // kept-alive database changes nothing.
        ConnectionFactoryInitializer initializer = new ConnectionFactoryInitializer();
        initializer.setConnectionFactory(connectionFactory);
        CompositeDatabasePopulator populator = new CompositeDatabasePopulator();

        TextDatabasePopulator textDatabasePopulator = new TextDatabasePopulator();
        // DEVICES holds one row per pid, because pid is UNIQUE. mac compares without letter case,
        // and updated holds the refresh stamp that deleteDeprecatedDevices and the lookups compare
        // against.
        textDatabasePopulator.addStatement("""
                    CREATE TABLE IF NOT EXISTS DEVICES
                    (
                      id           BIGINT        AUTO_INCREMENT PRIMARY KEY,
                      pid          BIGINT        NOT NULL,
                      zip          VARCHAR(255)  NOT NULL DEFAULT '',
                      name         VARCHAR(255)  NOT NULL,
                      mac          VARCHAR_IGNORECASE(255)  NOT NULL,
                      fwVersion    VARCHAR(255)  NOT NULL,
                      domain       VARCHAR(255)  NOT NULL,
                      available    INT           NOT NULL,
                      uptime       BIGINT        NOT NULL,
                      wifiUsers    INT           NOT NULL,
                      office       VARCHAR(255)  NOT NULL DEFAULT '',
                      city         VARCHAR(255)  NOT NULL DEFAULT '',
                      house        VARCHAR(255)  NOT NULL DEFAULT '',
                      street       VARCHAR(255)  NOT NULL DEFAULT '',
                      region       VARCHAR(255)  NOT NULL DEFAULT '',
                      district     VARCHAR(255)  NOT NULL DEFAULT '',
                      ip           VARCHAR(255)  NOT NULL,
                      serialNumber VARCHAR(255)  NOT NULL,
                      updated      BIGINT        NOT NULL,
                      UNIQUE (pid)
                    );""");
        // PROFILES rows are found by keyName, which the memory repository compares with a device's
        // DOMAIN.
        textDatabasePopulator.addStatement("CREATE TABLE IF NOT EXISTS PROFILES(" +
                "id BIGINT AUTO_INCREMENT PRIMARY KEY, " +
                "pid BIGINT NOT NULL, " +
                "keyName VARCHAR(255) NOT NULL, " +
                "updated BIGINT NOT NULL)");

        // Example: fields ssid and vlan add the columns SSID and VLAN. They are NOT NULL without a
        // default, which is why the MySQL loader turns NULL into "0" or "".
        for (String field : serviceProfileFields) {
            String statement = "ALTER TABLE PROFILES ADD COLUMN IF NOT EXISTS " + field + " VARCHAR(255) NOT NULL";
            textDatabasePopulator.addStatement(statement);
        }

        // H2 folds unquoted names to upper case, so KEYNAME here is the keyName column, the one
        // the profile lookups filter on.
        textDatabasePopulator.addStatement("CREATE INDEX IF NOT EXISTS IDKNI1 ON PROFILES(KEYNAME);");
        textDatabasePopulator.addStatement("CREATE INDEX IF NOT EXISTS IDDNI1 ON DEVICES(DOMAIN);");

        populator.addPopulators(textDatabasePopulator);
        initializer.setDatabasePopulator(populator);

        return initializer;
    }

}
