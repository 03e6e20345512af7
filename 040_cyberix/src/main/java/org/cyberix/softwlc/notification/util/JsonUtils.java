package org.cyberix.softwlc.notification.util;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.notification.api.Message;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Json utils.
 */
public final class JsonUtils {

    /**
     * Name of field which indicates that this json is in fact a serialized date.
     */
    public static final String FIELD_DATE_TIME = "$datetime";

    private static final String FIELD_KEY = "key";
    private static final String FIELD_VALUE = "value";

    /**
     * Encodes message to json.
     *
     * @param message message
     * @return json presentation of the message or {@code null}, if {@code message} is null
     */
    public static JSONObject encode(Message message) {
        return message == null ? null : message.toJson();
    }

    /**
     * Decodes object from json.
     *
     * @param json    json object to decode
     * @param key     json key to search a sub-json
     * @param factory factory which generates objects from jsons
     * @param <T>     decoded object type
     * @return decoded object or {@code null} if the sub-json not found
     */
    @SuppressWarnings("ConstantConditions")
    public static <T> T decode(JSONObject json, String key, Function<JSONObject, T> factory) {
        // A key holding a non-object value is treated as absent and yields null, not an error.
        JSONObject value = json.optJSONObject(key);
        if (value != null) {
            return factory.apply(value);
        }

        return null;
    }

    /**
     * Parses a date from json.
     *
     * @param json json
     * @return date or null if given json is also null
     */
    public static Instant decodeDateTime(@Nullable JSONObject json) {
        if (json != null) {
            // Dates are wrapped as {"$datetime": epochMillis}, so sub-millisecond precision is
            // lost; e.g. 1.5 s after the epoch encodes as 1500.
            return Instant.ofEpochMilli(json.getLong(FIELD_DATE_TIME));
        } else {
            return null;
        }
    }

    /**
     * Encodes date to json. Returns null if the specified date is null.
     *
     * @param instant date
     * @return json
     */
    public static JSONObject encodeDateTime(@Nullable Instant instant) {
        if (instant != null) {
            JSONObject json = new JSONObject();
            // This must match decodeDateTime; the wrapper object marks the value as a date rather
            // than a plain number.
            json.put(JsonUtils.FIELD_DATE_TIME, instant.toEpochMilli());
            return json;
        } else {
            return null;
        }
    }

    /**
     * Returns json property value. If json doesn't contain specified property, blank value returns,
     * or value consists of blank characters consistently,
     * the method returns {@code null}.
     *
     * @param jsonObj json object
     * @param param   name of property
     * @return value of specified property (or {@code null})
     */
    @Nullable
    public static String getStringOrNull(JSONObject jsonObj, String param) {
        // Missing, empty or whitespace-only values all become null; non-string values are
        // converted to their string form.
        return StringUtils.defaultIfBlank(jsonObj.optString(param), null);
    }

    /**
     * Encodes array to json array. Messages are encoded to their json presentation,
     * other elements are put as is.
     *
     * @param list message list
     * @return json presentation of the message list or {@code null}, if {@code list} is null
     */
    @Nullable
    public static JSONArray encodeArray(@Nullable Collection<?> list) {
        if (list == null) {
            return null;
        }

        JSONArray json = new JSONArray();
        for (Object elem : list) {
            // Non-Message elements are stored as they are, so they must be types JSONArray can
            // hold.
            if (elem instanceof Message) {
                Message message = (Message) elem;
                json.put(message.toJson());
            } else {
                json.put(elem);
            }
        }
        return json;
    }

    /**
     * Decodes json array to a list.
     *
     * @param array        array. If {@code null}, then empty list will be returned
     * @param elementClass type of list elements
     * @param <T>          type of list elements
     * @return message list
     */
    @Nonnull
    public static <T> List<T> decodeArray(@Nullable JSONArray array, Class<T> elementClass) {
        if (array == null) {
            // A null array yields an immutable empty list, while a non-null array yields a mutable
            // ArrayList.
            return Collections.emptyList();
        }

        List<T> result = new ArrayList<>();
        for (Object elem : array) {
            // Every element must already be an instance of elementClass, or cast throws
            // ClassCastException.
            result.add(elementClass.cast(elem));
        }

        return result;
    }

    /**
     * Decodes json array to a list.
     *
     * @param array          array. If {@code null}, then empty list will be returned
     * @param elementDecoder elements decoder
     * @param <T>            type of list elements
     * @return message list
     */
    @Nonnull
    public static <T> List<T> decodeArray(@Nullable JSONArray array, Function<Object, T> elementDecoder) {
        if (array == null) {
            return Collections.emptyList();
        }

        List<T> result = new ArrayList<>();
        for (Object elem : array) {
            result.add(elementDecoder.apply(elem));
        }

        return result;
    }

    /**
     * Encodes map to json array. Values of map must be messages.
     *
     * @param map        map of values
     * @param keyEncoder key encoder
     * @return json array
     */
    @SuppressWarnings("ConstantConditions")
    public static <K> JSONArray encodeMap(Map<K, ? extends Message> map, Function<K, ?> keyEncoder) {
        JSONArray json = new JSONArray();

        // Maps are written as an array of {"key", "value"} entries, so keys need not be strings; a
        // null value throws NullPointerException.
        for (Map.Entry<K, ? extends Message> entry : map.entrySet()) {
            JSONObject jsonEntry = new JSONObject();
            jsonEntry.put(FIELD_KEY, keyEncoder.apply(entry.getKey()));
            jsonEntry.put(FIELD_VALUE, entry.getValue().toJson());

            json.put(jsonEntry);
        }

        return json;
    }

    /**
     * Decodes map from json array.
     *
     * @param json           json
     * @param keyDecoder     key decoder
     * @param valueFactory   factory which generates value from raw json
     * @param <K>            type of key
     * @param <V>            type of value
     * @return map
     */
    @SuppressWarnings("ConstantConditions")
    public static <K, V> Map<K, V> decodeMap(JSONArray json, Function<Object, K> keyDecoder, Function<JSONObject, V> valueFactory) {
        Map<K, V> map = new HashMap<>();

        for (Object obj : json) {
            JSONObject jsonEntry = (JSONObject) obj;
            // Duplicate decoded keys keep the last entry; each entry must be an object with a
            // "key" and a "value" object, or get or getJSONObject throws.
            K key = keyDecoder.apply(jsonEntry.get(FIELD_KEY));
            V value = valueFactory.apply(jsonEntry.getJSONObject(FIELD_VALUE));

            map.put(key, value);
        }

        return map;
    }

    private JsonUtils() {
        throw new UnsupportedOperationException();
    }

}
