/*
 * Builds the reactive MySQL stack that this package's repositories use. A connection factory is
 * parsed from mysql.url with the user and password laid over it, and a DatabaseClient wraps it
 * with MySQL bind markers. An entity template then pairs that client with a MySQL data access
 * strategy. The repositories find the template by its bean name, mysqlEntityTemplate, which is
 * named in the EnableR2dbcRepositories annotation.
 */
package org.cyberix.softwlc.bob.model.db;

import io.r2dbc.spi.ConnectionFactories;
import io.r2dbc.spi.ConnectionFactory;
import io.r2dbc.spi.ConnectionFactoryOptions;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.r2dbc.core.DefaultReactiveDataAccessStrategy;
import org.springframework.data.r2dbc.core.R2dbcEntityOperations;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.r2dbc.dialect.MySqlDialect;
import org.springframework.data.r2dbc.repository.config.EnableR2dbcRepositories;
import org.springframework.r2dbc.core.DatabaseClient;

/**
 * Ties the R2DBC repositories of this package to the EMS MySQL database.
 */
@Configuration
@EnableR2dbcRepositories(basePackages = "org.cyberix.softwlc.bob.model.db",
        entityOperationsRef = "mysqlEntityTemplate")
public class MysqlConfiguration {

    @Value("${mysql.url}")
    private String url;

    @Value("${mysql.user}")
    private String user;

    /**
     * The trailing colon gives an empty default, so startup does not fail when mysql.password is
     * not set.
     */
    @Value("${mysql.password:}")
    private String password;

    @Bean
    @Qualifier("mysqlConnectionFactory")
    public ConnectionFactory mysqlConnectionFactory() {
        // The USER and PASSWORD options set after parsing replace any credentials written into the
        // URL itself.
        ConnectionFactoryOptions options = ConnectionFactoryOptions.parse(url).mutate()
                .option(ConnectionFactoryOptions.USER, user)
                .option(ConnectionFactoryOptions.PASSWORD, password)
                .build();

        return ConnectionFactories.get(options);
    }

    @Bean
    @Qualifier("mysqlDatabaseClient")
    public DatabaseClient mysqlDatabaseClient(@Qualifier("mysqlConnectionFactory")
                                              ConnectionFactory connectionFactory) {

        return DatabaseClient.builder()
                .connectionFactory(connectionFactory)
                .bindMarkers(MySqlDialect.INSTANCE.getBindMarkersFactory())
                .build();
    }

    @Bean
    @Qualifier("mysqlTemplate")
    public R2dbcEntityOperations mysqlEntityTemplate(@Qualifier("mysqlDatabaseClient") DatabaseClient databaseClient) {
        // Repositories reach this bean through its method name, mysqlEntityTemplate, not through
        // the mysqlTemplate qualifier.
        DefaultReactiveDataAccessStrategy strategy = new DefaultReactiveDataAccessStrategy(MySqlDialect.INSTANCE);
        return new R2dbcEntityTemplate(databaseClient, strategy);
    }

}
