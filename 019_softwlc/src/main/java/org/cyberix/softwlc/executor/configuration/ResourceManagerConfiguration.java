/*
 * Exposes the jOOQ-based resource manager as the ResourceManager bean, backed by the jobs data
 * source.
 */
package org.cyberix.softwlc.executor.configuration;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.cyberix.softwlc.executor.services.resource.JooqResourceManager;
import org.cyberix.softwlc.executor.services.resource.ResourceManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Resource manager configuration
 */
@Configuration
public class ResourceManagerConfiguration {
    private final DataSource jobsDataSource;

    @Autowired
    public ResourceManagerConfiguration(@Qualifier("jobsDataSource") DataSource jobsDataSource) {
        this.jobsDataSource = jobsDataSource;
    }

    @Bean
    public ResourceManager resourceManager() throws SQLException {
        // A SQLException from the constructor propagates and stops context startup.
        return new JooqResourceManager(jobsDataSource);
    }
}
