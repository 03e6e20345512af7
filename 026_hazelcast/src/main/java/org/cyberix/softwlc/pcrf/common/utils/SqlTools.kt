/*
 * Static SQL helpers for Vert.x code: closing core and reactivex SQL connections, building a WHERE
 * clause from a column-to-value map, and binding a nullable Int as a BIGINT parameter. Each close
 * variant logs a failed close instead of propagating it. The handler overloads then always report
 * success, so the caller's chain continues whatever the close outcome. The filter builder is pure
 * string work with no connection state.
 */
package org.cyberix.softwlc.pcrf.common.utils

import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.ext.sql.SQLConnection
import java.sql.PreparedStatement
import java.sql.SQLException
import java.sql.Types
import java.util.StringJoiner
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel

/**
 * The private constructor plus companion object means every member is reached through the class
 * name.
 */
class SqlTools private constructor() {
    companion object {

        const val SQL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"
        /**
         * Matches text in the shape SQL_DATE_FORMAT yields: four-digit year, then two-digit month,
         * day, hour, minute and second.
         */
        const val SQL_DATE_REGEX = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"
        const val DOT = "."

        /**
         * Common function for closing SQL connection.
         *
         * @param connection connection to closing
         */
        fun close(
            connection: SQLConnection,
            logger: Logger) {
            connection.close{
                if(it.failed()) {
                    logger.error("Error on close SQL connection", it.cause())
                }
            }
        }

        /**
         * Common function for closing SQL connection.
         *
         * @param connection connection to closing
         */
        fun close(
            connection: SQLConnection,
            logger: Logger,
            handler: Handler<AsyncResult<Void>>) {
            connection.close{
                if(it.failed()) {
                    logger.error("Error on close SQL connection", it.cause())
                }
                // Succeeded even when close failed; the failure is only logged above.
                handler.handle(Future.succeededFuture())
            }
        }

        /**
         * Common function for closing SQL connection.
         *
         * @param connection connection to closing
         */
        fun closeRx(
            connection: io.vertx.reactivex.ext.sql.SQLConnection,
            logger: Logger) {
            // Same as the core variant but takes the reactivex wrapper type.
            connection.close{
                if(it.failed()) {
                    logger.error("Error on close SQL connection", it.cause())
                }
            }
        }

        /**
         * Common function for closing SQL connection.
         *
         * @param connection connection to closing
         */
        fun closeRx(
            connection: io.vertx.reactivex.ext.sql.SQLConnection,
            logger: Logger,
            handler: Handler<AsyncResult<Void>>) {
            connection.close{
                if(it.failed()) {
                    logger.error("Error on close SQL connection", it.cause())
                }
                handler.handle(Future.succeededFuture())
            }
        }

        fun createQueryFiltersFromMap(paramValueMap: Map<String, String>): String {

            // An empty map yields an empty string, so no " WHERE " prefix appears.
            if (paramValueMap.isEmpty()) return ""

            // Example: {a=1, b=2} becomes " WHERE a='1' AND b='2'", in the map's iteration order.
            val filtersJoiner = StringJoiner(" AND ", " WHERE ", "")

            paramValueMap.forEach {
                // single quotes are doubled so a value cannot leave its SQL string literal
                val value = it.value.replace("'", "''")
                if(it.key == JsonMsgLabel.ap_domain.name || it.key == JsonMsgLabel.user_domain.name || it.key == JsonMsgLabel.tariff_domain.name) {

                    // For the three domain keys, a value starting with a dot matches either the
                    // exact value or, through LIKE, any column value ending in a dot followed by
                    // that value.
                    if(value.startsWith(DOT)) {

                        val likeQuery= "${it.key} LIKE '%${DOT}${value}'"
                        val allQuery= "${it.key}='${value}'"

                        filtersJoiner.add("(${allQuery} OR ${likeQuery})")
                    } else {
                        filtersJoiner.add("${it.key}='${value}'")
                    }
                } else {
                    filtersJoiner.add("${it.key}='${value}'")
                }
            }

            return filtersJoiner.toString()
        }

        @Throws(SQLException::class)
        fun setLongFromIntegerOrNull(
                preparedStatement: PreparedStatement,
                index: Int,
                value: Int?) {

            if(value == null) {
                // A null Int is bound as an SQL NULL of type BIGINT; otherwise the Int is widened
                // to Long.
                preparedStatement.setNull(index, Types.BIGINT)
            } else {
                preparedStatement.setLong(index, value.toLong())
            }
        }
    }
}
