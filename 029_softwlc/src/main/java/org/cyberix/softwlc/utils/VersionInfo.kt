/*
 * Reports the application version from the package's Implementation-Version, then the
 * IMPLEMENTATION_VERSION environment variable, else "UNKNOWN".
 */
package org.cyberix.softwlc.utils

class VersionInfo {

    val version: String

    init {
        val p = javaClass.`package`
        version = p?.implementationVersion ?: System.getenv(DOCKER_VERSION_ENV_PARAM_NAME) ?: UNKNOWN
    }

    companion object {
        private const val DOCKER_VERSION_ENV_PARAM_NAME = "IMPLEMENTATION_VERSION"

        private const val UNKNOWN = "UNKNOWN"
    }
}
