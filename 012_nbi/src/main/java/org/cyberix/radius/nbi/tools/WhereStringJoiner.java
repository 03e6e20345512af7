package org.cyberix.radius.nbi.tools;

import java.util.StringJoiner;

/**
 * Joins SQL conditions with AND into " WHERE a AND b"; empty when no condition was added.
 */
public class WhereStringJoiner {
    private final StringJoiner joiner = new StringJoiner(" AND ", " WHERE ", "").setEmptyValue("");

    public WhereStringJoiner add(String condition) {
        joiner.add(condition);
        return this;
    }

    @Override
    public String toString() {
        return joiner.toString();
    }
}
