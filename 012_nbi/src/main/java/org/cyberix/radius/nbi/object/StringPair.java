/*
 * Fixes both type parameters of CyberixPair to String and adds no members of its own.
 */
package org.cyberix.radius.nbi.object;

/**
 * Two strings.
 */
public class StringPair extends CyberixPair<String, String> {
    public StringPair() {
    }

    public StringPair(String paramOne, String paramTwo) {
        super(paramOne, paramTwo);
    }
}
