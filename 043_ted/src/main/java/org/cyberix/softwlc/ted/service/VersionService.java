/*
 * Resolves the version once per instance, when the field initializer runs, and returns that same
 * string on every call; TedApplication builds its own instance for the startup log, separate from
 * the Spring bean.
 */
package org.cyberix.softwlc.ted.service;

import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class VersionService {
  public final static String DOCKER_VERSION = "IMPLEMENTATION_VERSION";
  public final static String DEFAULT_VERSION = "1.37";

  // Manifest version first, then the environment, then the default
  private final String version = Optional.ofNullable(VersionService.class.getPackage())
      .map(Package::getImplementationVersion)
      .orElseGet(() -> Optional.ofNullable(System.getenv(DOCKER_VERSION)).orElse(DEFAULT_VERSION));

  public String getVersion() {
    return this.version;
  }
}
