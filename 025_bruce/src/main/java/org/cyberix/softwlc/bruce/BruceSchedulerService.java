/*
 * Starts the Bruce scheduler as a Spring Boot application. It logs a start entry with the version
 * from VersionInfo, then passes the arguments to SpringApplication.
 */
package org.cyberix.softwlc.bruce;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.utils.VersionInfo;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class BruceSchedulerService {

  private static final Logger logger = LogManager.getLogger(BruceSchedulerService.class);

  public static void main(String[] args) {
    // This is logged before the Spring context is built, so it is written even if context startup
    // fails afterwards.
    logger.error("Start Cyberix.Bruce service. Version: " + new VersionInfo().getVersion());
    SpringApplication.run(BruceSchedulerService.class, args);
  }

}
