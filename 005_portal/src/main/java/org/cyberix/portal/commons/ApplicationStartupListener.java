/*
 * Logs the application name, current version and raw command-line arguments once Spring Boot
 * finishes starting. It does this only while the default profile is active.
 */
package org.cyberix.portal.commons;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.ApplicationVersion;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Profile("default")
@Component
public class ApplicationStartupListener implements ApplicationRunner {

  private static final Logger logger = LogManager.getFormatterLogger();
  private final String applicationName;

  public ApplicationStartupListener(@Value("${spring.application.name}") String applicationName) {
    this.applicationName = applicationName;
  }

  @Override
  public void run(ApplicationArguments args) throws Exception {
    // The supplier form builds the message only if error level is enabled. Each source argument
    // goes on its own line after the header.
    logger.error(() -> applicationName + " " + ApplicationVersion.CURRENT
        + " server started with arguments: " + "\n" + String.join("\n", args.getSourceArgs()));
  }

}
