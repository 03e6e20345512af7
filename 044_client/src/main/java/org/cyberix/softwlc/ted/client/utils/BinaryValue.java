/*
 * Converts between the integers 0 and 1 and enum constants, giving null for any other input.
 */
package org.cyberix.softwlc.ted.client.utils;

import java.util.Optional;

public enum BinaryValue {
    ZERO(0),
    ONE(1);

    private final int integerValue;

    BinaryValue(int value) {
        integerValue = value;
    }

    public static BinaryValue getByValue(Integer value) {
        // A null argument leaves the Optional empty, so orElse returns null, and unboxing in the
        // comparison only happens after null is ruled out.
        return Optional.ofNullable(value).map(filtered -> {
            for (BinaryValue binaryValue : BinaryValue.values()) {
                if (binaryValue.integerValue == filtered) return binaryValue;
            }
            return null;
        }).orElse(null);
    }

    public int getIntegerValue() {
        return integerValue;
    }
}
