/*
 * Creates the application's data sources, each filled from its own Spring property prefix; only
 * the H2 one exists in every profile.
 */
package org.cyberix.softwlc.executor.configuration;

import javax.sql.DataSource;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;

/**
 * SQL configuration
 */
@Configuration
public class SqlConfiguration {

    /**
     * As the primary bean, it is what any unqualified DataSource injection point receives,
     * including the batch infrastructure's.
     */
    @Primary
    @Bean(name = "h2DataSource")
    @ConfigurationProperties(prefix="spring.datasource")
    public DataSource h2DataSource() {
        // The builder returns a bare DataSource; URL, credentials and driver are bound afterwards
        // from spring.datasource.* properties.
        return DataSourceBuilder.create().build();
    }

    /**
     * The remaining three exist only under the production profile, and their consumers must ask
     * for them by name.
     */
    @Profile("production")
    @Bean(name = "emsDataSource")
    @ConfigurationProperties(prefix="spring.emsdatasource")
    public DataSource emsDataSource() {
        return DataSourceBuilder.create().build();
    }

    @Profile("production")
    @Bean(name = "radiusDataSource")
    @ConfigurationProperties(prefix="spring.radiusdatasource")
    public DataSource radiusDataSource() {
        return DataSourceBuilder.create().build();
    }

    @Profile("production")
    @Bean(name = "jobsDataSource")
    @ConfigurationProperties(prefix="spring.jobsdatasource")
    public DataSource jobsDataSource() {
        return DataSourceBuilder.create().build();
    }
}
