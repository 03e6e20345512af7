/*
 * Resolves the version once at construction: the package's manifest implementation version, else
 * the IMPLEMENTATION_VERSION environment variable, else UNKNOWN.
 */
package org.cyberix.softwlc.utils;

import java.util.Optional;

public class VersionInfo {

    private static final String DOCKER_VERSION = "IMPLEMENTATION_VERSION";
    private static final String UNKNOWN = "UNKNOWN";
    private final String version;


    public VersionInfo() {
        // An empty environment value is kept as it is; only null falls through to UNKNOWN.
        version = Optional.ofNullable(this.getClass().getPackage().getImplementationVersion())
                .orElseGet(() -> Optional.ofNullable(System.getenv(DOCKER_VERSION))
                    .orElse(UNKNOWN));
    }

    public String getVersion(){
        return this.version;
    }
}
