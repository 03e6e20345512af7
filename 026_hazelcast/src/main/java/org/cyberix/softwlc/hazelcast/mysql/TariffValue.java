/*
 * Holds one tariff's simultaneous-use limit and its session timeouts keyed by user state number,
 * and renders both as a JSON object under a given tariff code. The timeouts are filled through the
 * map that getStateTimeouts returns, since no other method adds to it.
 */
package org.cyberix.softwlc.hazelcast.mysql;

import io.vertx.core.json.JsonObject;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/**
 * Parameters of a tariff read from TARIFF_PARAMS: the simultaneous-use limit (below 1 means none)
 * and the session timeout of each user state.
 */
public class TariffValue implements Serializable {

    private final int simuse;
    /**
     * A TreeMap keeps the state numbers ascending, so toCodeJson and toString list them in that
     * order.
     */
    private final Map<Integer, Long> stateTimeouts = new TreeMap<>();

    public TariffValue(int simuse) {
        this.simuse = simuse;
    }

    public int getSimuse() {
        return simuse;
    }

    public Map<Integer, Long> getStateTimeouts() {
        // Returns the live map, not a copy, so entries put into it show up in later toCodeJson
        // calls.
        return stateTimeouts;
    }

    public JsonObject toCodeJson(String code) {
        JsonObject timeouts = new JsonObject();
        // JSON object keys are strings, so state 2 with timeout 3600 becomes "2": 3600.
        stateTimeouts.forEach((k, v) -> timeouts.put(String.valueOf(k), v));
        return new JsonObject().put(JsonMsgLabel.tariff.name(), code).put(JsonMsgLabel.limit.name(), simuse)
                .put(JsonMsgLabel.session_timeout.name(), timeouts);
    }

    @Override
    public String toString() {
        return "TariffValue{simuse=" + simuse + ", stateTimeouts=" + stateTimeouts + '}';
    }
}
