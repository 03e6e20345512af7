/*
 * Mutable holder for one string, whose value the static change method replaces in place on a given
 * holder.
 */
package org.cyberix.softwlc.getradiusdata;

public class ReturnedString {
    private String s;

    public ReturnedString(String s) {
        this.s = s;
    }

    public static void change(ReturnedString returnedString, String s) {
        returnedString.s = s;
    }

    public String getS() {
        return s;
    }
}
