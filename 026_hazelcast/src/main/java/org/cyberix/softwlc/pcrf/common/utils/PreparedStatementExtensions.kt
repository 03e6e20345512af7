package org.cyberix.softwlc.pcrf.common.utils

import java.sql.JDBCType
import java.sql.PreparedStatement
import java.time.LocalDateTime

object PreparedStatementExtensions {
    fun PreparedStatement.setStringOrNull(index: Int, stringValue: String?) {
        if (stringValue != null) {
            setString(index, stringValue)
        } else {
            setNull(index, JDBCType.VARCHAR.vendorTypeNumber)
        }
    }
    
    fun PreparedStatement.setLongOrNull(index: Int, longValue: Long?) {
        if (longValue != null) {
            setLong(index, longValue)
        } else {
            setNull(index, JDBCType.BIGINT.vendorTypeNumber)
        }
    }

    fun PreparedStatement.setIntOrNull(index: Int, intValue: Int?) {
        if (intValue != null) {
            setInt(index, intValue)
        } else {
            setNull(index, JDBCType.INTEGER.vendorTypeNumber)
        }
    }
    
    fun PreparedStatement.setIntOrDefault(index: Int, intValue: Int?, defaultValue: Int) {
        if (intValue != null) {
            setInt(index, intValue)
        } else {
            setInt(index, defaultValue)
        }
    }
        
    /**
     * Checks if parameter is not null. If not null than sets it via [PreparedStatement.setObject], otherwise NULL
     * placed to passed [index] place.
     *
     * @param index positional index in statement
     * @param localDateTime object parameter
     */
    fun PreparedStatement.setTimestampOrNull(index: Int, localDateTime: LocalDateTime?) {
        if (localDateTime != null) {
            setObject(index, localDateTime)
        } else {
            setNull(index, JDBCType.TIMESTAMP.vendorTypeNumber)
        }
    }
}
