package org.cyberix.softwlc.notification.event;

import java.util.Locale;
import java.util.Map;

import org.cyberix.softwlc.notification.EnumUtils;

/**
 * Kind of an incoming event.
 */
public enum EventType {
    SMS("sms"),
    CALL("call"),
    CALL_COMPLETION("call_completion");

    private static final Map<String, EventType> ALL_BY_TYPE = EnumUtils.collectToMap(values(), EventType::getType);

    private final String type;

    EventType(String type) {
        this.type = type;
    }

    /**
     * Lower-case name, as in statistics keys.
     */
    public String getType() {
        return type;
    }

    /**
     * Case-insensitive, so the upper-case constant names stored by the gateway are found too.
     *
     * @throws IllegalArgumentException for an unknown type
     */
    public static EventType fromType(String type) {
        EventType eventType = ALL_BY_TYPE.get(type.toLowerCase(Locale.ROOT));
        if (eventType == null) {
            throw new IllegalArgumentException("Unknown event type: " + type);
        }
        return eventType;
    }
}
