/*
 * Try-with-resources guard that records the connection's auto-commit mode when it is created and
 * restores that mode on close, whatever setAutoCommit changed in between.
 */
package org.cyberix.radius.nbi.storage;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Restores the connection's auto-commit mode when closed.
 */
public class AutoSetAutoCommit implements AutoCloseable {
    private final Connection conn;
    private final boolean original;

    public AutoSetAutoCommit(Connection conn) throws SQLException {
        this.conn = conn;
        // The mode is read here, so the guard must be created before the mode is changed.
        this.original = conn.getAutoCommit();
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        conn.setAutoCommit(autoCommit);
    }

    @Override
    public void close() throws SQLException {
        conn.setAutoCommit(original);
    }
}
