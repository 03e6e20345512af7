/*
 * Collects the MongoDB field names and a dot separator used when building queries and mapping
 * results, so code refers to fields by constant rather than by literal.
 */
package org.cyberix.softwlc.executor.misc;

/**
 * Класс констант для MongoDB
 */
public final class MongoConst {
    public static final String ID = "_id";
    public static final String SCHEDULER_ID = "schedulerId";
    public static final String EVENTS = "events";
    public static final String NAME = "name";
    public static final String STATUS = "status";
    public static final String LATEST_EVENT = "latestEvent";
    public static final String VALUE = "value";
    public static final String PARAMS = "params";
    public static final String RESULT = "result";
    public static final String EXECUTION_DATE = "executionDate";
    public static final String EXECUTION_TIME = "executionTime";
    public static final String DOMAIN = "domain";
    /**
     * DOT joins field names into a nested path, for example EVENTS + DOT + STATUS gives
     * events.status.
     */
    public static final String DOT = ".";
    public static final String FAILURE_REASON = "failureReason";

    /**
     * Throws so the class is never instantiated, even through reflection.
     */
    private MongoConst() {
        throw new IllegalStateException("Utility class");
    }
}
