/*
 * Registers an in-memory HttpTraceRepository so Spring Boot Actuator records recent HTTP
 * exchanges, which the httptrace endpoint can then expose.
 */
package org.cyberix.softwlc.ted.configuration;

import org.springframework.boot.actuate.trace.http.HttpTraceRepository;
import org.springframework.boot.actuate.trace.http.InMemoryHttpTraceRepository;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TedConfiguration {

  @Bean
  public HttpTraceRepository httpTraceRepository() {
    return new InMemoryHttpTraceRepository();
  }
}
