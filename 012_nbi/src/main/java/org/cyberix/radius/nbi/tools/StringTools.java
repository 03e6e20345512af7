package org.cyberix.radius.nbi.tools;

/**
 * String checks.
 */
public final class StringTools {

    private StringTools() {
    }

    /** True for a whole number above zero written in digits only. */
    public static boolean isPositiveNumeric(String value) {
        return value != null && value.matches("\\d+") && !value.matches("0+");
    }
}
