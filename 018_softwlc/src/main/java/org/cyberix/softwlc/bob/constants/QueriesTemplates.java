/*
 * Holds SQL text with named parameters such as :mac and :updated, together with the table names
 * that the query code uses.
 */
package org.cyberix.softwlc.bob.constants;

/**
 * Класс для хранения SQL-запросов (кроме миграционных).
 */

public class QueriesTemplates {

    public static final String DEVICES_TABLE = "DEVICES";

    public static final String PROFILES_TABLE = "PROFILES";

    /**
     * These queries end with "where ", so callers must append a condition written with the d. or
     * pv. alias from LiteralConstants.
     */
    public static final String FIND_ALL_MEMORY_DEVICES = "select * from DEVICES as d where ";

    public static final String FIND_ALL_MEMORY_PROFILES = "select * from PROFILES as pv where ";

    /**
     * Keeps only rows with updated >= :updated, newest id first. DELETE_DEPRECATED_DEVICES removes
     * rows below such a cut-off, so at the same value the two split the table cleanly.
     */
    public static final String FIND_MEMORY_DEVICES_BY_MAC_IN_DEVICES =
            "select * from DEVICES where mac = :mac and updated >= :updated order by id desc";

    public static final String DELETE_DEPRECATED_DEVICES = "DELETE FROM DEVICES WHERE updated < :updated";

    private QueriesTemplates() {
        throw new IllegalStateException("Utility class");
    }

}
