package org.cyberix.softwlc.hazelcast.mysql;

import io.vertx.core.json.JsonObject;

import java.io.Serializable;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/** A NAS of the radius "nas" table: its RADIUS secret, its type and whether it takes a VRF. */
public class NasValue implements Serializable {

    public static final String CISCO_TYPE = "cisco";

    private final String secret;
    private final String type;
    private final boolean useVrf;

    public NasValue(String secret, String type, boolean useVrf) {
        this.secret = secret;
        this.type = type;
        this.useVrf = useVrf;
    }

    public String getSecret() {
        return secret;
    }

    public String getType() {
        return type;
    }

    public boolean isUseVrf() {
        return useVrf;
    }

    /** A Cisco BRAS sends its own accounting and needs no Cyberix enrichment. */
    public boolean isCiscoNas() {
        return type != null && type.toLowerCase().startsWith(CISCO_TYPE);
    }

    public JsonObject toIpJson(String ip) {
        return new JsonObject().put(JsonMsgLabel.nas_ip.name(), ip).put(JsonMsgLabel.type.name(), type)
                .put(JsonMsgLabel.vrf.name(), useVrf);
    }

    @Override
    public String toString() {
        return "NasValue{type='" + type + "', useVrf=" + useVrf + '}';
    }
}
