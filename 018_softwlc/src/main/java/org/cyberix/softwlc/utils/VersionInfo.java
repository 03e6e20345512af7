package org.cyberix.softwlc.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Optional;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;

/**
 * This class is used to dynamically retrieve the current application version
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class VersionInfo {

    private static final String DOCKER_VERSION = "IMPLEMENTATION_VERSION";

    private static final String UNKNOWN = "UNKNOWN";

    private final String version;

    /**
     * Resolves the version from the implementation version of this package,
     * falling back to the environment variable or a default string.
     */
    public VersionInfo() {
        // Implementation version comes from the jar manifest of this class's package, then the
        // environment variable, then UNKNOWN.
        version = Optional
                .ofNullable(this.getClass().getPackage().getImplementationVersion())
                .orElseGet(() ->
                        Optional
                                .ofNullable(System.getenv(DOCKER_VERSION))
                                .orElse(UNKNOWN)
                );
    }

    // This constructor should be used for actually printing the value of the application version
    // SE jar/war - implementation version
    // DOCKER     - ENV VARIABLE

    public VersionInfo(ApplicationContext ctx) {
        // Uses the first bean annotated with SpringBootApplication, so the version comes from the
        // application's own package rather than this utility's.
        version = ctx
                .getBeansWithAnnotation(SpringBootApplication.class)
                .entrySet()
                .stream()
                .findFirst()
                .flatMap(es -> {
                    // A proxied bean class may sit in another package, giving no version and
                    // falling back to the environment.
                    String implementationVersion = es.getValue().getClass().getPackage().getImplementationVersion();
                    return Optional.ofNullable(implementationVersion);
                })
                .orElse(
                        Optional
                                .ofNullable(System.getenv(DOCKER_VERSION))
                                .orElse(UNKNOWN)
                );
    }

    /**
     * Getter for the application version
     * @return the application version
     */
    public String getVersion() {
        return this.version;
    }
}
