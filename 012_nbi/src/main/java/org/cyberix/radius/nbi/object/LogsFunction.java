package org.cyberix.radius.nbi.object;

/**
 * Action an audit record (table LOGS) describes; stored as number and name.
 */
public enum LogsFunction {
    ADD(1), EDIT(2);

    private final int number;

    LogsFunction(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
