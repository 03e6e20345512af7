package org.cyberix.softwlc.pcrf.vertx.filters;

import java.util.Arrays;
import java.util.Optional;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/**
 * Kinds of filter content; the label's name is the type stored in filter_content.content_type and
 * the suffix of the "name.type" cache files.
 */
public enum FilterContentType {
    URLS(JsonMsgLabel.urls),
    REGEXPS(JsonMsgLabel.regexps),
    IP_MASKS(JsonMsgLabel.ipmasks),
    TCP_IP_MASKS(JsonMsgLabel.tcpipmasks);

    private final JsonMsgLabel msgLabel;

    FilterContentType(JsonMsgLabel msgLabel) {
        this.msgLabel = msgLabel;
    }

    public JsonMsgLabel getMsgLabel() {
        return msgLabel;
    }

    public static Optional<FilterContentType> findByName(String name) {
        return Arrays.stream(values()).filter(t -> t.msgLabel.name().equals(name)).findFirst();
    }
}
