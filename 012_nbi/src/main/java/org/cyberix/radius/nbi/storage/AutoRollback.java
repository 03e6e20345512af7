/*
 * Try-with-resources guard for a manual transaction: close rolls back unless commit succeeded.
 */
package org.cyberix.radius.nbi.storage;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Rolls the transaction back when closed without commit.
 */
public class AutoRollback implements AutoCloseable {
    private final Connection conn;
    private boolean committed;

    public AutoRollback(Connection conn) {
        this.conn = conn;
    }

    public void commit() throws SQLException {
        conn.commit();
        committed = true;
    }

    @Override
    public void close() throws SQLException {
        // Skipped in auto-commit mode. A commit that throws leaves committed false, so close still
        // rolls back.
        if (!committed && !conn.getAutoCommit()) {
            conn.rollback();
        }
    }
}
