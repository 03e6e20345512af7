package org.cyberix.radius.nbi.object;

/**
 * Kind of object an audit record (table LOGS) is about; stored as number and name.
 */
public enum LogsMode {
    OBJECT(1), SSID(2);

    private final int number;

    LogsMode(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
