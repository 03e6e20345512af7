/*
 * Writes one audit record per call into the LOGS table, using a connection pool that Spring
 * injects under the "logsPool" qualifier. set first requires a mode and a function, then builds a
 * parameterized INSERT over nineteen columns from the LOGS enum (every constant except ID). It
 * binds each LogsInfo field by position and returns the update count. The pool must be injected
 * before set runs, and failures are logged and rethrown as the project's exception types.
 */
package org.cyberix.radius.nbi.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.LogResultFlag;
import org.cyberix.radius.nbi.object.LogsFunction;
import org.cyberix.radius.nbi.object.LogsInfo;
import org.cyberix.radius.nbi.object.LogsMode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Lazy, so the bean and its pool dependency are only resolved when something first asks for
 * LogStorage.
 */
@Component
@Lazy
public class LogStorage  extends CyberixStorage {
    /**
     * Null until setLogsPool runs; every insert takes its connection from here.
     */
    private ConnectionPool logsPool;

    private static final String LOGS_TABLE = "LOGS";

    @Autowired
    @Qualifier("logsPool")
    public void setLogsPool(ConnectionPool logsPool) {
        this.logsPool = logsPool;
    }

    /**
     * Constant names double as column names, because String.format renders each constant through
     * its name; renaming a constant renames the column in the generated SQL.
     */
    public enum LOGS {
        ID, LOGIN, CREATE_DATE, MODE, FUNCTION, NAME, NODE_PATH, FULL_TYPE, SUB_NAME, ONT_SERIAL,
        PARAM_NAME, OLD_VALUE, NEW_VALUE, USER_HOST, INFO, RESULT_FLAG, RESULT_TEXT, MODE_STR,
        FUNCTION_STR, SUB_DOMAIN
    }

    /**
     * Returns the row count reported by executeUpdate, normally 1 for this single-row insert.
     */
    public int set(LogsInfo logsInfo) throws CyberixException {
        Log.db.debug(() -> "Start. logsInfo = " + logsInfo);
        LogsMode mode = logsInfo.getMode();
        // Mode and function are checked before a connection is taken, so a record missing either
        // fails without touching the database.
        if (mode == null) {
            throw new SystemErrorException("Can't save LogsInfo without LogsMode.", logsInfo);
        }
        int modeNumber = mode.getNumber();

        LogsFunction logsFunction = logsInfo.getFunction();
        if (logsFunction == null) {
            throw new SystemErrorException("Can't save LogsInfo without LogsFunction.", logsInfo);
        }
        int functionNumber = logsFunction.getNumber();
        // Placeholder n binds the n-th listed column, so columns and setter indexes must stay in
        // step; for example, index 9 is ONT_SERIAL.
        String sql = String.format(
                "INSERT INTO %s (%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s, %s)" +
                        " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", LOGS_TABLE,
                LOGS.LOGIN, LOGS.CREATE_DATE, LOGS.MODE, LOGS.FUNCTION, LOGS.NAME, LOGS.NODE_PATH,
                LOGS.FULL_TYPE, LOGS.SUB_NAME, LOGS.ONT_SERIAL, LOGS.PARAM_NAME, LOGS.OLD_VALUE,
                LOGS.NEW_VALUE, LOGS.USER_HOST, LOGS.INFO, LOGS.RESULT_FLAG, LOGS.RESULT_TEXT, LOGS.MODE_STR,
                LOGS.FUNCTION_STR, LOGS.SUB_DOMAIN
        );
        // Statement and connection are closed on every exit path, in reverse order of opening.
        try (
                Connection conn = logsPool.getConnection();
                PreparedStatement prepStat = conn.prepareStatement(sql);
        ) {
            prepStat.setString(1, logsInfo.getLogin());
            Date createDate = logsInfo.getCreateDate();
            // A record without a date is stamped with the time of saving.
            if (createDate == null) {
                createDate = new Date();
            }
            prepStat.setTimestamp(2, new Timestamp(createDate.getTime()));
            prepStat.setInt(3, modeNumber);
            prepStat.setInt(4, functionNumber);
            String value;
            value = logsInfo.getName();
            // Null strings are bound with setNull as VARCHAR, so the column receives SQL NULL
            // rather than failing the bind.
            if (value == null) {
                prepStat.setNull(5, Types.VARCHAR);
            } else {
                prepStat.setString(5, value);
            }
            value = logsInfo.getNodePath();
            if (value == null) {
                prepStat.setNull(6, Types.VARCHAR);
            } else {
                prepStat.setString(6, value);
            }
            value = logsInfo.getFullType();
            if (value == null) {
                prepStat.setNull(7, Types.VARCHAR);
            } else {
                prepStat.setString(7, value);
            }
            value = logsInfo.getSubName();
            if (value == null) {
                prepStat.setNull(8, Types.VARCHAR);
            } else {
                prepStat.setString(8, value);
            }
            // The sub index value is stored in the ONT_SERIAL column, index 9.
            value = logsInfo.getSubIndex();
            if (value == null) {
                prepStat.setNull(9, Types.VARCHAR);
            } else {
                prepStat.setString(9, value);
            }
            value = logsInfo.getParamName();
            if (value == null) {
                prepStat.setNull(10, Types.VARCHAR);
            } else {
                prepStat.setString(10, value);
            }
            value = logsInfo.getOldValue();
            if (value == null) {
                prepStat.setNull(11, Types.VARCHAR);
            } else {
                prepStat.setString(11, value);
            }
            value = logsInfo.getNewValue();
            if (value == null) {
                prepStat.setNull(12, Types.VARCHAR);
            } else {
                prepStat.setString(12, value);
            }
            value = logsInfo.getUserHost();
            if (value == null) {
                prepStat.setNull(13, Types.VARCHAR);
            } else {
                prepStat.setString(13, value);
            }
            // Info and result text arrive as StringBuilders and are stored as their current text.
            StringBuilder buffer = logsInfo.getInfo();
            if (buffer == null) {
                prepStat.setNull(14, Types.VARCHAR);
            } else {
                prepStat.setString(14, buffer.toString());
            }
            LogResultFlag flag = logsInfo.getResultFlag();
            if (flag == null) {
                prepStat.setNull(15, Types.VARCHAR);
            } else {
                // The result flag is stored by constant name, not by number.
                prepStat.setString(15, flag.name());
            }
            buffer = logsInfo.getResultText();
            if (buffer == null) {
                prepStat.setNull(16, Types.VARCHAR);
            } else {
                prepStat.setString(16, buffer.toString());
            }
            // Mode and function are stored twice: as numbers in columns 3 and 4, and as constant
            // names here in 17 and 18.
            prepStat.setString(17, mode.name());
            prepStat.setString(18, logsFunction.name());
            value = logsInfo.getSubDomain();
            if (value == null) {
                prepStat.setNull(19, Types.VARCHAR);
            } else {
                prepStat.setString(19, value);
            }
            return prepStat.executeUpdate();
        } catch (SQLException se) {
            Log.l.error("Sql error while save logs", se);
            throw new DBException("logs", se,"Sql error while save logs: ", se.getMessage());
        } catch (CyberixException ex) {
            // Project exceptions are logged and passed on unchanged, keeping their original type
            // for callers.
            Log.db.error("err", ex);

            throw ex;
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, new Object[]{"Error while adding logs info: ", e.getMessage()});
        }
    }
}
