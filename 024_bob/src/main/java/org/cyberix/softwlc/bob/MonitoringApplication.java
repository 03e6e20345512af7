/*
 * Starts the Spring Boot reactive web application and first installs default properties that open
 * the actuator management endpoints. Because these are set as defaults, any value from the regular
 * configuration sources overrides them.
 */
package org.cyberix.softwlc.bob;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.config.EnableWebFlux;

@Configuration
@SpringBootApplication
@EnableWebFlux
public class MonitoringApplication {

    private static final Logger logger = LogManager. getLogger(MonitoringApplication.class);

    public static void main(String[] args) {
        logger.info("Cyberix-bob started!");
        SpringApplication application = new SpringApplication(MonitoringApplication.class);
        Properties properties = new Properties();
        // Health details are shown to every caller, metrics export is turned on, and all web
        // management endpoints are exposed.
        properties.put("management.endpoint.health.show-details", "always");
        properties.put("management.endpoint.metrics.enabled", true);
        properties.put("management.endpoint.prometheus.enabled", true);
        properties.put("management.metrics.export.prometheus.enabled", true);
        properties.put("management.endpoints.web.exposure.include", "*");
        application.setDefaultProperties(properties);
        application.run(args);
    }
}
