/*
 * Holds the string constant that refers to the SchemaManager bean.
 */
package org.cyberix.softwlc.springboot.database;

public class SchemaManagementBeans {

    /**
     * @see SchemaManager
     */
    public static final String SCHEMA_MANAGER = "schema-management.SchemaManager";

}
