/*
 * Starts the Spring Boot application with Zuul proxying and scheduled tasks enabled. It chooses
 * the configuration file before Spring starts.
 */
package org.cyberix.softwlc.doors;

import java.io.File;

import org.apache.commons.lang3.ArrayUtils;
import org.cyberix.softwlc.doors.constants.LiteralConstants;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.zuul.EnableZuulProxy;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableZuulProxy
@EnableScheduling
public class DoorsApplication {

  /**
   * Loads /etc/cyberix-doors/application.conf, else default.conf from the classpath.
   */
  public static void main(String[] args) {
    File config = new File(LiteralConstants.CONFIG_PATH, LiteralConstants.CONFIG_FILENAME);
    // The external file wins whenever it exists. Either location is passed as one more
    // command-line argument, --config.files, after the caller's own arguments.
    String files = config.exists() ? config.getPath() : "classpath:" + LiteralConstants.DEFAULT_CONFIG_FILENAME;
    SpringApplication.run(DoorsApplication.class, ArrayUtils.add(args, "--config.files=" + files));
  }
}
