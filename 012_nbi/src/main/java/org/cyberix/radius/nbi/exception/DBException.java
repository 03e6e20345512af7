/*
 * Database failures carry the WRONG_DB code and keep the name of the failing database; the message
 * is built here before the superclass receives it.
 */
package org.cyberix.radius.nbi.exception;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * SQL failure on one of the service's databases; the response carries {@link ErrorCode#WRONG_DB}.
 */
public class DBException extends CyberixException {
    private final String db;

    public DBException(String db, Throwable cause, Object... args) {
        // Example: db "radius", args ("query ", 7) and cause message "timeout" give "radius: query
        // 7 timeout".
        super(ErrorCode.WRONG_DB, cause, db + ": " + join(args) + (cause == null ? "" : " " + cause.getMessage()));
        this.db = db;
    }

    /**
     * Joins with no separator. Null args gives an empty string, and a null element becomes "null".
     */
    static String join(Object[] args) {
        StringBuilder sb = new StringBuilder();
        if (args != null) {
            for (Object arg : args) {
                sb.append(arg);
            }
        }
        return sb.toString();
    }

    public String getDb() {
        return db;
    }
}
