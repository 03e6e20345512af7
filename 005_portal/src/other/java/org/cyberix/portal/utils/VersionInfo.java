/*
 * Uses the same order as the main VersionInfo (manifest, then environment variable, then default),
 * but resolves it in a field initializer and falls back to 1.25.
 */
package org.cyberix.portal.utils;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class VersionInfo {

	public static final String DOCKER_VERSION = "IMPLEMENTATION_VERSION";
	public static final String DEFAULT_VERSION = "1.25";

	private final String version = Optional.ofNullable(VersionInfo.class.getPackage()).map(Package::getImplementationVersion).orElseGet(()
	-> Optional.ofNullable(System.getenv(DOCKER_VERSION)).orElse(DEFAULT_VERSION));

	public String getVersion() {
		return version;
	}
}
