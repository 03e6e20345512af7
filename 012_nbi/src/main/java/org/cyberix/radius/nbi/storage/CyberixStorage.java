package org.cyberix.radius.nbi.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;


import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.RadiusGroup;
import org.cyberix.radius.nbi.object.RadiusNameElement;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.StringPair;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Base of the JDBC storages: statements, transactions and SQL logging.
 */
public abstract class CyberixStorage {

    /** Binds the values to the statement's placeholders in order. */
    public static void setParamsToStatement(PreparedStatement statement, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            // the driver binds a plain java.util.Date as a DATE; the storages mean the moment
            Object param = params[i];
            if (param != null && param.getClass() == java.util.Date.class) {
                param = new java.sql.Timestamp(((java.util.Date) param).getTime());
            }
            statement.setObject(i + 1, param);
        }
    }

    /** Binds the values of the collection to the statement's placeholders in order. */
    public static void setParamsToStatement(PreparedStatement statement, Collection<?> params) throws SQLException {
        setParamsToStatement(statement, params.toArray());
    }

    public static PreparedStatement createPreparedStatement(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement statement = conn.prepareStatement(sql);
        setParamsToStatement(statement, params);
        return statement;
    }

    /** Logs the SQL that is about to run on the connection. */
    protected void setSqlInfo(Connection conn, Object sql) {
        Log.db.debug("SQL: %s", sql);
    }

    public static void closeSql(Statement statement) {
        closeSql(statement, null);
    }

    public static void closeSql(Statement statement, ResultSet resultSet) {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            Log.db.error("Failed to close statement", e);
        }
    }

    public static void dbRollback(Connection conn) {
        try {
            if (conn != null && !conn.getAutoCommit()) {
                conn.rollback();
            }
        } catch (SQLException e) {
            Log.db.error("Failed to rollback", e);
        }
    }

    /** Turns auto-commit back on after a transaction. */
    public static void setAutoCommit(Connection conn) {
        try {
            if (conn != null) {
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            Log.db.error("Failed to set auto commit", e);
        }
    }

    public static int getLastInsertId(Connection conn) throws SQLException {
        try (Statement statement = conn.createStatement();
             ResultSet rs = statement.executeQuery("SELECT LAST_INSERT_ID()")) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /** Throws the error of a response that is not a success. */
    public static void checkResponse(IResponse response) throws CyberixException {
        if (response.getCode() != ErrorCode.SUCCESS.getCode()) {
            String detail = response instanceof NbiResponse ? ((NbiResponse) response).getDetail() : null;
            throw new CyberixException(ErrorCode.getByCode(response.getCode()), detail);
        }
    }

    /** A boolean text in any case as "true"/"false", so it passes the lower-case checks; other values unchanged. */
    public static String checkAndFixBooleanParam(String value) {
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return value.toLowerCase();
        }
        return value;
    }

    /*
     * Operations on RADIUS users and groups; a storage that holds them (RadiusStorage) overrides
     * them, the others have none.
     */

    public StringPair containsName(String name, String domain, RadiusNameElement obj) throws CyberixException {
        throw new SystemErrorException(getClass().getSimpleName(), " holds no RADIUS users");
    }

    public void addUserGroup(RadiusUser user, RadiusGroup group, int priority, Connection conn) throws CyberixException {
        throw new SystemErrorException(getClass().getSimpleName(), " holds no RADIUS users");
    }

    public List<RadiusUser> deleteUserByGroup(RadiusGroup group, UserDetails role) throws CyberixException {
        throw new SystemErrorException(getClass().getSimpleName(), " holds no RADIUS users");
    }
}
