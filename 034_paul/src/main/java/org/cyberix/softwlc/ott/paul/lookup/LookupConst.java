/*
 * Names the string constants used by the logging setup.
 */
package org.cyberix.softwlc.ott.paul.lookup;

public enum LookupConst {
    /**
     * The first six constants supply ApLookup keys, and the rest supply literal default values for
     * those keys.
     */
    LOGGING_DIR("logDir"),
    LOGGIN_FILE("logFile"),
    LOGGING_LEVEL("logLevel"),
    GRAYLOG_HOST("gelfHost"),
    GRAYLOG_PORT("gelfPort"),
    GRAYLOG_LEVEL("gelfLevel"),
    DEBUG_LOGGING_FILENAME("/log4j2-debug.xml"),
    PRODUCTION_LOGGING_FILENAME("/log4j2.xml"),
    DEBUG_GRAYLOG_HOST("udp:localhost"),
    DEBUG_GRAYLOG_PORT("12201"),
    DEBUG_GRAYLOG_LEVEL("debug");

    private String name;

    LookupConst(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
