/*
 * Pairs an SQL connection with a value so that both travel together through a future chain. Every
 * factory returns a new instance; keepConnection swaps the value while keeping the same
 * connection.
 */
package org.cyberix.softwlc.pcrf.vertx.periodictariffs;

import io.vertx.ext.sql.SQLConnection;

class ConnectionWith<T> {
    private SQLConnection connection;
    private T data;

    public SQLConnection connection() {
        return this.connection;
    }

    public T data() {
        return this.data;
    }

    /**
     * The pair built here has null data and only passes the connection to the next step.
     */
    public static ConnectionWith<Void> nothing(SQLConnection conn) {
        ConnectionWith<Void> newData = new ConnectionWith<>();
        newData.connection = conn;
        return newData;
    }

    public <R> ConnectionWith<R> keepConnection(R data) {
        ConnectionWith<R> newData = new ConnectionWith<>();
        newData.connection = this.connection;
        newData.data = data;
        return newData;
    }

    public static <R> ConnectionWith<R> newData(SQLConnection conn, R data) {
        ConnectionWith<R> newData = new ConnectionWith<>();
        newData.connection = conn;
        newData.data = data;
        return newData;
    }
}
