/*
 * Carries a map of Message values keyed by K as a response, and converts it to and from a JSON
 * object whose "entries" array JsonUtils builds and reads. One constructor wraps an existing map
 * and the other decodes one. Both keep the key encoder that toJson later applies.
 */
package org.cyberix.softwlc.notification.stats;

import java.util.Map;
import java.util.function.Function;

import org.cyberix.softwlc.notification.api.AbstractResponse;
import org.cyberix.softwlc.notification.api.Message;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StatsResponse<K, V extends Message> extends AbstractResponse {

    private static final String ENTRIES = "entries";

    private final Map<K, V> map;
    private final Function<K, ?> keyEncoder;

    public StatsResponse(Map<K, V> map, Function<K, ?> keyEncoder) {
        this.map = map;
        this.keyEncoder = keyEncoder;
    }

    public <KE> StatsResponse(
            JSONObject json,
            Class<KE> keyClass,
            Function<K, KE> keyEncoder,
            Function<KE, K> keyDecoder,
            Function<JSONObject, V> valueDecoder
    ) {
        this.keyEncoder = keyEncoder;
        // Keys arrive as untyped JSON values, so each one is cast to keyClass and then passed to
        // keyDecoder to rebuild the key. A key of the wrong type throws ClassCastException.
        Function<Object, K> keyEncoderWrapper = (Object obj) -> {
            KE keyEncoded = keyClass.cast(obj);
            return keyDecoder.apply(keyEncoded);
        };
        // getJSONArray throws JSONException when "entries" is absent or is not an array.
        JSONArray jsonArray = json.getJSONArray(ENTRIES);
        this.map = JsonUtils.decodeMap(jsonArray, keyEncoderWrapper, valueDecoder);
    }

    @Override
    public JSONObject toJson() {
        // Appends the entries to whatever the parent class already writes.
        return super.toJson().put(ENTRIES, JsonUtils.encodeMap(map, keyEncoder));
    }

    public Map<K, V> getMap() {
        return map;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "map=" + map +
                ", keyEncoder=" + keyEncoder +
                '}';
    }

}
