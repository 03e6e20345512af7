package org.cyberix.softwlc.springboot.database;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Version representation for Database schema manager
 */
public interface SchemaVersion {
    /**
     * @return schema version
     */
    @NotNull
    String getValue();

    /**
     * @param other version to be compared
     * @return true if other version equals to this one
     */
    default boolean equals(@Nullable SchemaVersion other) {
        if (other == null) return false;
        return getValue().equals(other.getValue());
    }
}
