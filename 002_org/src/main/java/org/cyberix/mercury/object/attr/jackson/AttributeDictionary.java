/*
 * Indexes attribute prototypes by name, so a lookup such as the one in AttributeFactory resolves a
 * name to its prototype in one map access.
 */
package org.cyberix.mercury.object.attr.jackson;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class AttributeDictionary {

    private final Map<String, AttributePrototype> attributes;

    public AttributeDictionary(List<AttributePrototype> attributes) {
        // Collectors.toMap throws IllegalStateException if two prototypes share a name.
        this.attributes = attributes.stream().collect(
                Collectors.toMap(AttributePrototype::getName, Function.identity())
        );
    }

    public Collection<AttributePrototype> getAll() {
        return this.attributes.values();
    }

    /**
     * Returns null when no prototype has this name.
     */
    public @Nullable AttributePrototype getAttribute(String name) {
        return this.attributes.get(name);
    }
}
