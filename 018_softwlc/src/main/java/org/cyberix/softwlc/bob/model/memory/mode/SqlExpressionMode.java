package org.cyberix.softwlc.bob.model.memory.mode;

import java.util.Map;

/**
 * Interface which allows you to abstract the db-probing expressions.
 * It will be convenient to support different dialects of databases.
 */
public interface SqlExpressionMode {
    /**
     * Method allows you to build Sql expression for inserting or updating records in db.
     * @param memoryDevice - map where is required memoryDevice information
     * @param tableName - table where is required insert memoryDevice information
     * @return - prepare sql expression for inserting or updating records
     */
    String buildInsertMemoryDevice(Map<String, String> memoryDevice, String tableName);
}
