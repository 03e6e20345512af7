/*
 * Boots the reactive WebFlux Spring Boot service. Before starting it, it supplies default actuator
 * settings so that health details, metrics and a Prometheus scrape endpoint are exposed over the
 * web.
 */
package org.cyberix.softwlc.bob;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.utils.VersionInfo;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.reactive.config.EnableWebFlux;

/**
 * Класс-аппликация
 */

@SpringBootApplication
@EnableWebFlux
public class MonitoringApplication {

    private static final Logger logger = LogManager.getLogger(MonitoringApplication.class);

    public static void main(String[] args) {
        // The application context does not exist yet at this point, so VersionInfo is created
        // directly with its no-argument constructor rather than taken from the bean declared in
        // APISecurityConfig.
        logger.error("Starting Cyberix Bob service. Version: " + new VersionInfo().getVersion());

        SpringApplication application = new SpringApplication(MonitoringApplication.class);
        Properties properties = new Properties();// Включение доступности метрик
        properties.put("management.endpoint.health.show-details", "always");
        properties.put("management.endpoint.metrics.enabled", true);
        properties.put("management.endpoint.prometheus.enabled", true);
        properties.put("management.metrics.export.prometheus.enabled", true);
        // Only these three actuator endpoints are exposed over HTTP, and every other endpoint
        // stays off the web.
        properties.put("management.endpoints.web.exposure.include", "health,metrics,prometheus");
        // Default properties have the lowest precedence, so any of these keys set in application
        // properties, the environment or the command line overrides them.
        application.setDefaultProperties(properties);
        application.run(args);
    }

}
