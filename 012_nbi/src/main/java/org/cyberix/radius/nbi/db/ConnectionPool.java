package org.cyberix.radius.nbi.db;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.logger.Log;

/**
 * A named pool of JDBC connections to one database (beans radiusPool, emsPool, ...).
 */
public class ConnectionPool {
    private final String name;
    private final BasicDataSource dataSource = new BasicDataSource();

    public ConnectionPool(String name, String url, String user, String password) {
        this.name = name;
        dataSource.setUrl(url);
        dataSource.setUsername(user);
        dataSource.setPassword(password);
        dataSource.setDefaultAutoCommit(true);
        // No upper limit: a storage may ask for a second connection while it holds one, and a bounded
        // pool that every request holds one of waits for good.
        dataSource.setMaxTotal(-1);
    }

    public String getName() {
        return name;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public Connection getConnection() throws CyberixException {
        try {
            return dataSource.getConnection();
        } catch (SQLException e) {
            throw new DBException(name, e, "Cannot connect");
        }
    }

    /** Gives the connection back to the pool; null is ignored. */
    public void returnConnection(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            if (!connection.getAutoCommit()) {
                connection.setAutoCommit(true);
            }
            connection.close();
        } catch (SQLException e) {
            Log.db.error("Failed to return connection to pool " + name, e);
        }
    }

    public void close() throws SQLException {
        dataSource.close();
    }
}
