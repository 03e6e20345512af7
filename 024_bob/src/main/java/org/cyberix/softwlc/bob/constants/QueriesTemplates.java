/*
 * Keeps the SQL text for the DEVICES and PROFILES tables, with the aliases and named parameters
 * that the queries rely on.
 */
package org.cyberix.softwlc.bob.constants;

public class QueriesTemplates {
    public static final String DEVICES_TABLE = "DEVICES";
    public static final String PROFILES_TABLE = "PROFILES";

    /**
     * These end with "where ", so a condition must be appended before they form valid SQL; d and
     * pv are the aliases behind the d. and pv. key prefixes.
     */
    public static final String FIND_ALL_MEMORY_DEVICES = "select * from " + DEVICES_TABLE + " as d where ";
    public static final String FIND_ALL_MEMORY_PROFILES = "select * from " + PROFILES_TABLE + " as pv where ";

    public static final String FIND_MEMORY_DEVICES_BY_MAC_IN_DEVICES = "select * from " + DEVICES_TABLE + " where mac = :mac and updated >= :updated";
    public static final String FIND_MEMORY_DEVICES_BY_MAC_MERGED = "select * from " + DEVICES_TABLE + " as d where d.mac = :mac and d.updated >= :updated";

    private QueriesTemplates() {
        throw new IllegalStateException("Utility class");
    }
}
