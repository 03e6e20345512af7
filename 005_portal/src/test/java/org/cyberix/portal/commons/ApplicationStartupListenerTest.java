package org.cyberix.portal.commons;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.cyberix.portal.ApplicationVersion;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class ApplicationStartupListenerTest {

  @Test
  void logsVersionAtStart(CapturedOutput output) {
    new SpringApplicationBuilder(ApplicationStartupListener.class).web(WebApplicationType.NONE)
        .properties("spring.application.name=portal").run("--port=1").close();
    assertTrue(output.getAll().contains(
        "portal " + ApplicationVersion.CURRENT + " server started with arguments: \n--port=1"));
  }

}
