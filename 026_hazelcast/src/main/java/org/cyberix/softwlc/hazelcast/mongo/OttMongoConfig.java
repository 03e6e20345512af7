/*
 * Holds one default MongoDB connection string for the ott database, read back through typed
 * getters that cast the stored value.
 */
package org.cyberix.softwlc.hazelcast.mongo;

public enum OttMongoConfig {
    connection_string("mongodb://localhost:27017/ott");

    private Object defValue;

    OttMongoConfig(Object defValue) {
        this.defValue = defValue;
    }

    public Integer getInteger() {
        return defValue != null ? (Integer) defValue : null;
    }

    public String getString() {
        return defValue != null ? (String) defValue : null;
    }
}
