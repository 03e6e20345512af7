package org.cyberix.radius.nbi.object;

/**
 * Outcome of an audited action (LOGS.RESULT_FLAG).
 */
public enum LogResultFlag {
    OK
}
