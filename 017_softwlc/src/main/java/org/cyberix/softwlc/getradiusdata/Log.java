/*
 * Holds two shared formatter-style log4j loggers, one named Kernel and one named nbi.
 */
package org.cyberix.softwlc.getradiusdata;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface Log {
    Logger l = LogManager.getFormatterLogger("Kernel");
    Logger nbi = LogManager.getFormatterLogger("nbi");
}
