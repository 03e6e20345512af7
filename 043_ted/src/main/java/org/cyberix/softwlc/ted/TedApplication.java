/*
 * Boots the Spring application with caching and asynchronous execution enabled, then logs the
 * running version.
 */
package org.cyberix.softwlc.ted;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.ted.service.VersionService;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.scheduling.annotation.EnableAsync;

@EnableCaching
@EnableAsync
@SpringBootApplication
public class TedApplication {
    private static final Logger logger = LogManager.getLogger(TedApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(TedApplication.class, args);
        // Runs only after SpringApplication.run returns, so the line is written once the context
        // has started; the version comes from a fresh VersionService, not from the bean.
        logger.error("Starting Cyberix Ted service. Version: " + new VersionService().getVersion());
    }
}
