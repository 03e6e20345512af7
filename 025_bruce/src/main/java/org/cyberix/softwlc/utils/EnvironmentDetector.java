/*
 * Reports running in Docker when the IMPLEMENTATION_VERSION environment variable is set and
 * non-empty.
 */
package org.cyberix.softwlc.utils;

import org.apache.commons.lang3.StringUtils;

public class EnvironmentDetector {

    public boolean isRunningInDocker() {
        String implementationVersion = System.getenv("IMPLEMENTATION_VERSION");
        return StringUtils.isNoneEmpty(implementationVersion);
    }

}
