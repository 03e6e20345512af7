package org.cyberix.mercury.enums;

import java.util.Map;

import org.cyberix.mercury.utils.EnumUtils;

/**
 * Groups of user attributes, named in the attribute dictionary by their type ("check", "common",
 * "reply").
 */
public enum UserAttributeType {
    CHECK("check"),
    COMMON("common"),
    REPLY("reply");

    private static final Map<String, UserAttributeType> BY_TYPE = EnumUtils.collectToMap(values(), UserAttributeType::getType);

    private final String type;

    UserAttributeType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * An unknown type falls back to COMMON, as an attribute missing from the dictionary does.
     */
    public static UserAttributeType byType(String type) {
        return BY_TYPE.getOrDefault(type, COMMON);
    }
}
