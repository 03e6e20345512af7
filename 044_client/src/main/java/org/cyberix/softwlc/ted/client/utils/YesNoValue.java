/*
 * Converts between the codes "Y" and "N" and enum constants.
 */
package org.cyberix.softwlc.ted.client.utils;

public enum YesNoValue {
    YES("Y"),
    NO("N");

    private final String value;

    YesNoValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static YesNoValue getByValue(String value) {
        for (YesNoValue yesNoEnum : YesNoValue.values()) {
            // Equals is called on the constant's code, so a null argument matches nothing and
            // returns null, and matching is case-sensitive.
            if (yesNoEnum.value.equals(value)) return yesNoEnum;
        }
        return null;
    }
}
