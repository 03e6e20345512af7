package org.cyberix.radius.nbi.logger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loggers of the service: general, database and HTTP. Messages are printf-style ("%s").
 */
public final class Log {
    public static final Logger l = LogManager.getFormatterLogger("nbi");
    public static final Logger db = LogManager.getFormatterLogger("nbi.db");
    public static final Logger http = LogManager.getFormatterLogger("nbi.http");

    private Log() {
    }
}
