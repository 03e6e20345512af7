package org.cyberix.portal.utils;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Класс для получения версии из заголовков MANIFEST. Если версии в MANIFEST нет,
 * она берётся из переменной окружения, имя которой задано в DOCKER_VERSION,
 * иначе используется DEFAULT_VERSION.
 */
@Component
public class VersionInfo {
    /**
     * Name of the environment variable, not a version.
     */
    public static final String DOCKER_VERSION = "IMPLEMENTATION_VERSION";
    public static final String DEFAULT_VERSION = "1.27";

    /**
     * Resolved once per instance. A null package or a manifest without Implementation-Version
     * falls through to the environment variable.
     */
    private final String version = Optional.ofNullable(VersionInfo.class.getPackage())
            .map(Package::getImplementationVersion)
            .orElseGet(() -> Optional.ofNullable(System.getenv(DOCKER_VERSION)).orElse(DEFAULT_VERSION));

    public String getVersion() {
        return version;
    }
}
