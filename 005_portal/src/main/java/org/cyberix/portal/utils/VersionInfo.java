/*
 * Resolves the running version once, at construction. It uses the jar manifest's
 * Implementation-Version if present, else the IMPLEMENTATION_VERSION environment variable, else
 * 1.32.
 */
package org.cyberix.portal.utils;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class VersionInfo {

    public static final String DOCKER_VERSION = "IMPLEMENTATION_VERSION";
    public static final String DEFAULT_VERSION = "1.32";

    private final String version;

    public VersionInfo() {
        // getPackage can return null, so it is wrapped before the manifest value is read.
        this.version = Optional.ofNullable(VersionInfo.class.getPackage())
                .map(Package::getImplementationVersion)
                .orElseGet(() -> Optional.ofNullable(System.getenv(DOCKER_VERSION))
                        .orElse(DEFAULT_VERSION));
    }

    public String getVersion() {
        return this.version;
    }
}
