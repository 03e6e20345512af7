package org.cyberix.softwlc.bob.model.memory.mode;

import java.util.Map;
import java.util.Set;

/**
 * Builds an Oracle-style MERGE keyed on the PID column; the map must therefore contain a PID entry
 * for the key to match.
 */
public class OracleExpressionMode implements SqlExpressionMode {
    private final static String MERGE_INTO = "MERGE INTO ";
    private final static String VALUES = " VALUES";
    private final static String PID_KEY = " KEY(PID) ";
    private final static String LEFT_BRACE = "(";
    private final static String RIGHT_BRACE = ")";
    private final static String QUOTE= "'";
    private final static String COMMA= ",";

    /**
     * Building an expression for inserting and updating records in db.
     * @param memoryDevice - map where is required memoryDevice information
     * @param tableName - table where is required insert memoryDevice information
     * @return - prepared insert expression for inserting and updating records in db.
     */
    @Override
    public String buildInsertMemoryDevice(Map<String, String> memoryDevice, String tableName) {
        // Keys and values are read from the same key set iteration, so column and value positions
        // stay aligned.
        Set<String> keySet = memoryDevice.keySet();

        StringBuilder merge = new StringBuilder(MERGE_INTO).append(tableName).append(LEFT_BRACE);
        StringBuilder values = new StringBuilder(VALUES).append(LEFT_BRACE);

        for (String key : keySet){
            merge.append(key).append(COMMA);

            // Single quotes are doubled so the value stays inside its string literal
            String value = String.valueOf(memoryDevice.get(key)).replace(QUOTE, QUOTE + QUOTE);
            values.append(QUOTE).append(value).append(QUOTE).append(COMMA);
        }

        // Removes the trailing comma; with an empty map this cuts the opening parenthesis instead.
        String insertKeys = merge.substring(0, merge.length() - 1);
        String insertValues = values.substring(0, values.length() - 1);

        // For keys pid and name this yields MERGE INTO T(pid,name) KEY(PID)  VALUES('1','a').
        return insertKeys + RIGHT_BRACE + PID_KEY + insertValues + RIGHT_BRACE;
    }
}
