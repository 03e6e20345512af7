/*
 * Starts the jobs service as a Spring Boot application, logging the service version first, before
 * the Spring context starts.
 */
package org.cyberix.softwlc;

import org.cyberix.softwlc.utils.VersionInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Jobs application
 */
@SpringBootApplication
public class JobsExecutorService {

    private static final Logger logger = LoggerFactory.getLogger(JobsExecutorService.class);

    public static void main(String[] args) {
        logger.error("Start Cyberix.Jobs service. Version: " + new VersionInfo().getVersion());
        SpringApplication.run(JobsExecutorService.class, args);
    }
}
