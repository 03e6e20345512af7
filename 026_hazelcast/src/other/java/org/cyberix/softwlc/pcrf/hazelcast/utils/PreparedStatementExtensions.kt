package org.cyberix.softwlc.pcrf.hazelcast.utils

import java.sql.JDBCType
import java.sql.PreparedStatement
import java.sql.Timestamp
import java.time.OffsetDateTime

/**
 * Helpers that bind nullable Kotlin values to JDBC parameters, sending SQL NULL with a matching
 * type code instead of a value when the argument is null.
 */
object PreparedStatementExtensions {

    fun PreparedStatement.setStringOrNull(index: Int, stringValue: String?) =
        if (stringValue != null) this.setString(index, stringValue) else this.setNull(index, JDBCType.VARCHAR.vendorTypeNumber)

    fun PreparedStatement.setLongOrNull(index: Int, longValue: Long?) =
        if (longValue != null) this.setLong(index, longValue) else this.setNull(index, JDBCType.BIGINT.vendorTypeNumber)

    fun PreparedStatement.setIntOrNull(index: Int, intValue: Int?) =
        if (intValue != null) this.setInt(index, intValue) else this.setNull(index, JDBCType.INTEGER.vendorTypeNumber)

    /**
     * Never binds NULL; a null value writes defaultValue instead.
     */
    fun PreparedStatement.setIntOrDefault(index: Int, intValue: Int?, defaultValue: Int) =
        if (intValue != null) this.setInt(index, intValue) else this.setInt(index, defaultValue)

    /**
     * Converts via epoch milliseconds, so sub-millisecond precision is dropped and the instant,
     * not the original offset, is stored.
     */
    fun PreparedStatement.setTimestampOrNull(index: Int, offsetDateTime: OffsetDateTime?) =
        if (offsetDateTime != null) this.setTimestamp(
            index,
            Timestamp(offsetDateTime.toInstant().toEpochMilli())
        ) else this.setNull(index, JDBCType.TIMESTAMP.vendorTypeNumber)
}
