package org.cyberix.softwlc.apb.utils;

import java.util.Optional;

public class VersionInfo {

  private static final String DOCKER_VERSION = "IMPLEMENTATION_VERSION";
  private static final String UNKNOWN = "UNKNOWN";

  private final String version;

  public String getVersion() {
    return version;
  }

  /**
   * The manifest implementation version wins; otherwise the IMPLEMENTATION_VERSION environment
   * variable is used, and "UNKNOWN" when neither is set.
   */
  public VersionInfo() {
    this.version =
        Optional.ofNullable(getClass().getPackage().getImplementationVersion())
            .orElseGet(() -> Optional.ofNullable(System.getenv(DOCKER_VERSION)).orElse(UNKNOWN));
  }
}
