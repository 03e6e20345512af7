/*
 * Each operator constant carries the text that getOp returns; EQ gives "=".
 */
package org.cyberix.mercury.enums;

/**
 * RADIUS attribute operators.
 */
public enum Operator {
    EQ("=");

    private final String op;

    Operator(String op) {
        this.op = op;
    }

    public String getOp() {
        return op;
    }
}
