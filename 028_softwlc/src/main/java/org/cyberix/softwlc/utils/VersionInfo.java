/*
 * Reports the application's implementation and specification versions. It prefers the manifest
 * values of this class's package, then the environment variables IMPLEMENTATION_VERSION and
 * SPECIFICATION_VERSION, then the literal UNKNOWN.
 */
package org.cyberix.softwlc.utils;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Информация о версии приложения:
 * <ul>
 *     <li>Specification-Version</li>
 *     <li>Implementation-Version</li>
 * </ul>
 */
@Component
public class VersionInfo {

    private static final String IMPLEMENTATION_VERSION = "IMPLEMENTATION_VERSION";
    private static final String SPECIFICATION_VERSION = "SPECIFICATION_VERSION";
    private static final String UNKNOWN = "UNKNOWN";

    public String getImplementationVersion() {
        // Because orElseGet is used, the environment is read only when the package reports no
        // version. UNKNOWN is returned only when both sources are null.
        return Optional.ofNullable(getClass().getPackage().getImplementationVersion())
                .orElseGet(() -> Optional.ofNullable(System.getenv(IMPLEMENTATION_VERSION))
                        .orElse(UNKNOWN));
    }

    public String getSpecificationVersion() {
        return Optional.ofNullable(getClass().getPackage().getSpecificationVersion())
                .orElseGet(() -> Optional.ofNullable(System.getenv(SPECIFICATION_VERSION))
                        .orElse(UNKNOWN));
    }

}
