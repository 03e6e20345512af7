package org.cyberix.softwlc.bob.model.memory.mode;

import java.util.Map;
import java.util.Set;

/**
 * Builds a MySQL upsert where every value is sent as a quoted string literal, whatever the column
 * type.
 */
public class MysqlExpressionMode implements SqlExpressionMode {
    /**
     * Method allows you to build MySql expression for inserting or updating records in db.
     * @param memoryDevice - map where is required memoryDevice information
     * @param tableName - table where is required insert memoryDevice information
     * @return - prepare sql expression for inserting or updating records
     */
    @Override
    public String buildInsertMemoryDevice(Map<String, String> memoryDevice, String tableName){
        Set<String> keySet = memoryDevice.keySet();

        StringBuilder insert = new StringBuilder("INSERT INTO " + tableName + "(");
        StringBuilder values = new StringBuilder(") VALUES(");
        StringBuilder update = new StringBuilder();

        for (String key : keySet){
            insert.append(key).append(",");

            // Single quotes are doubled so the value stays inside its string literal
            String value = String.valueOf(memoryDevice.get(key)).replace("'", "''");
            values.append("'").append(value).append("',");

            // The pid column is left out of the update list, so an existing row keeps its key and
            // only its other columns change.
            if (!"pid".equalsIgnoreCase(key)){
                update.append(key).append(" = '").append(value).append("',");
            }
        }

        // Drops the trailing comma; an empty map would leave only the opening parenthesis removed.
        String insertKeys = insert.substring(0, insert.length() - 1);
        String insertValues = values.substring(0, values.length() - 1);
        // If pid is the only key, update is empty and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        String updateValues = update.substring(0, update.length() - 1);

        // For keys pid and name this yields INSERT INTO T(pid,name) VALUES('1','a') ON DUPLICATE
        // KEY UPDATE name = 'a'.
        return insertKeys + insertValues + ") ON DUPLICATE KEY UPDATE " + updateValues;
    }
}
