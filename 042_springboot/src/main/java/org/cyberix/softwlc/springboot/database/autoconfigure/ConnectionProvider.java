/*
 * Supplies JDBC connections on demand, letting any failure surface as SQLException.
 */
package org.cyberix.softwlc.springboot.database.autoconfigure;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Поставщик JDBC соединений
 */
public interface ConnectionProvider {
    Connection getConnection() throws SQLException;
}
