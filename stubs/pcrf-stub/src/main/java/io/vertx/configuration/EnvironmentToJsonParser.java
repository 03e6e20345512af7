// Stand-in for the environment-to-JSON config parser the PCRF merges over its config file.
package io.vertx.configuration;

import io.vertx.core.json.DecodeException;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import java.util.Locale;
import java.util.Map;

/**
 * Turns the environment variables that start with a prefix into a JsonObject: the rest of the
 * name, in lower case with '_' read as '.', is the key ("PCRF_AUTH_PORT" with prefix "PCRF_" gives
 * "auth.port"); a value that parses as JSON (number, boolean, object, array) is taken as such,
 * any other as a string. A whole section is set with an object value.
 */
public class EnvironmentToJsonParser {

    private final JsonObject json = new JsonObject();

    private EnvironmentToJsonParser(String prefix, Map<String, String> env) {
        env.forEach((name, value) -> {
            if (name.startsWith(prefix) && name.length() > prefix.length()) {
                String key = name.substring(prefix.length()).toLowerCase(Locale.ROOT).replace('_', '.');
                json.put(key, parse(value));
            }
        });
    }

    public static EnvironmentToJsonParser createWithPrefix(String prefix) {
        return new EnvironmentToJsonParser(prefix, System.getenv());
    }

    public JsonObject getJsonObject() {
        return json;
    }

    private static Object parse(String value) {
        try {
            Object v = Json.decodeValue(value);
            return v != null ? v : value;
        } catch (DecodeException e) {
            return value;
        }
    }
}
