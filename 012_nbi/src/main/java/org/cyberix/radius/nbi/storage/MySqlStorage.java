package org.cyberix.radius.nbi.storage;

import org.cyberix.radius.nbi.db.ConnectionPool;

/**
 * A storage over one table of a MySQL database; the pool and table are set by its bean.
 */
public abstract class MySqlStorage extends CyberixStorage {
    private ConnectionPool connectionPool;
    private String tableName;

    public ConnectionPool getConnectionPool() {
        return connectionPool;
    }

    public void setConnectionPool(ConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
