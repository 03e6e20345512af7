/*
 * Builds a named-parameter filter clause from a map's keys, pairing each accepted key with a
 * placeholder of the same name.
 */
package org.cyberix.softwlc.bob.model.memory.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class QueryUtils {

    private static final Pattern QUERY_KEY_PATTERN = Pattern.compile("^[a-zA-Z0-9\\.]+$");

    /**
     * Hide empty constructor
     */
    private QueryUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * This method returns query parameters as string
     * @param queryParams filter params
     * @return query parameter as string
     */
    public static String getQueryParamString(Map<String, Object> queryParams) {
        List<String> stringSequence = new ArrayList<>(queryParams.size());
        for (Map.Entry<String, Object> entry : queryParams.entrySet()) {
            StringBuilder builder = new StringBuilder();
            String key = entry.getKey();
            // Only keys made of ASCII letters, digits and dots are accepted; each becomes key =
            // :key.
            if (QUERY_KEY_PATTERN.matcher(key).matches()) {
                builder.append(key).append(" = ").append(":").append(key);
            }
            stringSequence.add(builder.toString());
        }

        // Pairs follow the map's iteration order, so keys id and name give "id = :id and name =
        // :name"; an empty map yields an empty string.
        return String.join(" and ", stringSequence);
    }
}
