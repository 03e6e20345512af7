package org.cyberix.portal.utils;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Компонент для получения версии артефакта, зашитой в заголовке MANIFEST.MF
 * и для получения версии сборки артефакта из переменной окружения (для Docker образа)
 *
 */
@Component
public class VersionInfo {
    /**
     * Переменная окружения (для Docker образа)
     */
    public static final String DOCKER_VERSION = "IMPLEMENTATION_VERSION";

    /**
     * Версия по умолчанию
     */
    public static final String DEFAULT_VERSION = "1.31";

    /**
     * Resolved once per instance: the jar manifest's Implementation-Version wins, then the
     * IMPLEMENTATION_VERSION environment variable, then DEFAULT_VERSION.
     */
    private final String version = Optional
            .ofNullable(VersionInfo.class.getPackage())
            .map(Package::getImplementationVersion)
            .orElseGet(() -> Optional
                    .ofNullable(System.getenv(DOCKER_VERSION))
                    .orElse(DEFAULT_VERSION));

    /**
     * Never returns null, because every source falls back to DEFAULT_VERSION.
     */
    public String getVersion() {
        return version;
    }
}
