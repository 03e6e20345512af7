package org.cyberix.softwlc.springboot.database;

/**
 * Thrown when the database schema cannot be created, migrated or checked.
 */
public class SchemaManagementException extends RuntimeException {

    public SchemaManagementException(String message) {
        super(message);
    }

    public SchemaManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
