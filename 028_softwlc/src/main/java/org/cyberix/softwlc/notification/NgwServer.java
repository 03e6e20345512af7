/*
 * Starts the Spring Boot notification server. Component scanning is limited to the notification
 * package, @Scheduled jobs such as the database cleanup are enabled, and jOOQ auto-configuration
 * is excluded because ApplicationConfiguration builds the database beans itself.
 */
package org.cyberix.softwlc.notification;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jooq.JooqAutoConfiguration;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication(exclude = {JooqAutoConfiguration.class}, scanBasePackages = "org.cyberix.softwlc.notification")
@EnableScheduling
public class NgwServer {

    public static void main(String[] args) {
        SpringApplication.run(NgwServer.class, args);
    }
}
