/*
 * Supplies the application's version as a Spring bean, resolved once when the instance is built
 * and returned unchanged afterwards.
 */
package org.cyberix.softwlc.utils;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class VersionInfo {
    private static final String DOCKER_VERSION = "IMPLEMENTATION_VERSION";
    private static final String UNKNOWN = "UNKNOWN";
    /**
     * The package manifest's Implementation-Version wins; only when that is null is the
     * environment variable read, and only when that is also unset does it fall back to "UNKNOWN".
     */
    private final String version = Optional.ofNullable(getClass().getPackage().getImplementationVersion())
            .orElseGet(() -> Optional
                    .ofNullable(System.getenv(DOCKER_VERSION))
                    .orElse(UNKNOWN));

    public String getVersion() {
        return version;
    }
}
