/*
 * Maps each constant to a fixed string returned by getName: six short names, two resource paths
 * starting with a slash, and three values named for debug use.
 */
package org.cyberix.softwlc.ott.macchecker.lookup;

public enum  LookupConst {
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

    public String getName(){
        return name;
    }
}
