/*
 * Key names for the logging directory, file and level, the GELF host, port and level, and the CSV
 * header. Also holds three logging configuration resource paths and the GELF values for debug
 * runs.
 */
package org.cyberix.softwlc.ott.activator.report.lookup

class LookupConstants {
    companion object {
        const val LOGGING_DIR = "logDir"
        const val LOGGIN_FILE = "logFile"
        const val LOGGING_LEVEL = "logLevel"

        const val GRAYLOG_HOST = "gelfHost"
        const val GRAYLOG_PORT = "gelfPort"
        const val GRAYLOG_LEVEL = "gelfLevel"
        const val CSV_LOOKUP_HEADER = "csv_header"

        const val DEBUG_LOGGING_FILENAME = "/log4j2-debug.xml"
        const val PRODUCTION_LOGGING_FILENAME = "/log4j2-prod.xml"
        const val DOCKER_LOGGING_FILENAME = "/log4j2-docker.xml"

        const val DEBUG_GRAYLOG_HOST = "udp:localhost"
        const val DEBUG_GRAYLOG_PORT = "12201"
        const val DEBUG_GRAYLOG_LEVEL = "debug"
    }
}
