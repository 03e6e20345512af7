/*
 * Creates the rxjava2-jdbc Database bean for H2 from the h2.db.url, h2.db.user and h2.db.password
 * properties, backed by a non-blocking connection pool. Before returning the database, the bean
 * runs the classpath script db/migration/V1__createDeviceTable.sql once and waits for it to
 * finish.
 */
package org.cyberix.softwlc.bob.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.davidmoten.rx.jdbc.ConnectionProvider;
import org.davidmoten.rx.jdbc.Database;
import org.davidmoten.rx.jdbc.pool.NonBlockingConnectionPool;
import org.davidmoten.rx.jdbc.pool.Pools;
import org.cyberix.softwlc.bob.utils.FileUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.ClassPathResource;

/**
 * Jdbc2 H2 db connector wrapper
 */
@Configuration
@Order(5)
public class H2Connector {

    private static final Logger logger = LogManager.getLogger(ExternalConfig.class);

    @Value("${h2.db.url}")
    private String h2DbConnectionString;

    @Value("${h2.db.user}")
    private String h2DbUser;

    @Value("${h2.db.password}")
    private String h2DbPass;

    /**
     * Get db instance
     * @return jdbc2 connector
     */
    @Bean
    public Database h2DatabaseConnector() throws IOException {

        ConnectionProvider connectionProvider = ConnectionProvider.from(h2DbConnectionString, h2DbUser, h2DbPass);
        // Pool size grows with the CPU count: with 8 available processors it allows up to 40
        // connections.
        NonBlockingConnectionPool pool =
                (NonBlockingConnectionPool) Pools.nonBlocking()
                        .maxPoolSize(Runtime.getRuntime().availableProcessors() * 5)
                        .connectionProvider(connectionProvider).build();

        Database db = Database.from(pool);
        try {
            String baseTableMigration = getMigrationFromResource();
            // blockingGet holds startup until the script finishes and returns the error instead of
            // throwing it, so a failing script is only logged and the database is still returned.
            Throwable throwable = db.call(baseTableMigration).once().blockingGet();
            if (throwable != null){
                logger.error(throwable.getMessage());
            }
        } catch (IOException e){
            logger.error("Cannot migrate base table: ", e);
            // Only a failure to read the script is rethrown, which makes bean creation fail.
            throw e;
        }
        return db;
    }

    /**
     * Reads the whole script as UTF-8 text; try-with-resources closes the stream even when reading
     * fails.
     */
    private String getMigrationFromResource() throws IOException {
        ClassPathResource classPathResource =
                new ClassPathResource("db/migration/V1__createDeviceTable.sql");
        try (InputStream inputStream = classPathResource.getInputStream()){
            return FileUtils.readFile(inputStream, StandardCharsets.UTF_8);
        }
    }
}
