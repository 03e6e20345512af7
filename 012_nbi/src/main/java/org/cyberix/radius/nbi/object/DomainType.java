package org.cyberix.radius.nbi.object;

import java.util.ArrayList;
import java.util.List;

/**
 * Kind of users a domain serves (parameter domain_type); 'both' when not restricted.
 */
public enum DomainType {
    hotspot, enterprise, both;

    /** The type of the name, or null for null or an unknown name. */
    public static DomainType getByName(String name) {
        for (DomainType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }

    public static List<String> toArrayStringList() {
        List<String> result = new ArrayList<>();
        for (DomainType type : values()) {
            result.add(type.name());
        }
        return result;
    }
}
