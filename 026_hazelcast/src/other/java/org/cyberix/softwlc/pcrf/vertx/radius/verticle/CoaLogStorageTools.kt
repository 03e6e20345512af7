/*
 * Writes a CoA command record into the coalog table and its child rows (arguments, AV pairs,
 * services), all keyed by the generated coalog id. The companion also holds the SQL for reading
 * those rows back, recording the result and purging old rows. insertFullCoalog borrows one
 * connection and inserts the main row. It takes the first generated key and runs the args, AV pair
 * and service-list batches one after another on that same connection, closing it when the chain
 * ends. The JDBCClient overload of insertCoalogTemplate runs only the single main insert through
 * the pool.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.ext.sql.UpdateResult
import io.vertx.rxjava.ext.jdbc.JDBCClient
import io.vertx.rxjava.ext.sql.SQLConnection
import java.sql.Timestamp
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.cyberix.softwlc.pcrf.common.cisco.CoaType
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import rx.Observable
import rx.Single

/**
 * All members live in the companion, so callers use them without an instance.
 */
class CoaLogStorageTools {
    companion object {
        /**
         * Twelve placeholders bound in column order. Both insertCoalogTemplate overloads add
         * parameters in exactly this order, so a new column needs changes in both.
         */
        val INSERT_COALOG_PREPARED =
                """
                INSERT INTO coalog(command, subCommand, coa_type, nas_ip, session, vrf, node_id, ap_ip, filter_id, service_name, apps_id, queued_date)
                VALUES(?,?,?,?,?,?,?,?,?,?,?,?)""".trimIndent()
        const val INSERT_COALOG_AVPAIR = "INSERT INTO coalog_avpairs(coalog_id, avpair) VALUES(?,?)"
        const val INSERT_COALOG_SERVICE_LIST =
                "INSERT INTO coalog_service_list(coalog_id, service) VALUES(?,?)"
        /**
         * arg_number keeps each argument's array position, so SELECT_COALOG_ARGS can return the
         * arguments in their original order.
         */
        const val INSERT_COALOG_ARGS =
                "INSERT INTO coalog_args(coalog_id, arg, arg_number) VALUES(?,?,?)"
        const val UPDATE_COALOG_RESULT =
                "UPDATE coalog SET complete_date=?, message_key=?, message=?, code=? WHERE id=?"
        const val SELECT_COALOG_ARGS =
                "SELECT arg FROM coalog_args WHERE coalog_id=? ORDER BY arg_number ASC"
        const val SELECT_COALOG_SERVICE_LIST =
                "SELECT service FROM coalog_service_list WHERE coalog_id=?"
        const val SELECT_COALOG_AVPAIRS =
                "SELECT avpair FROM coalog_avpairs WHERE coalog_id=?"
        /**
         * Deletes a row if either its queued date or its completed date is before the cutoff bound
         * to the matching placeholder.
         */
        const val CLEAR_COALOG =
                "DELETE FROM coalog WHERE queued_date < ? OR complete_date < ?"


        fun insertCoalogTemplate(pcrfMysqlClient: JDBCClient, coaJson: JsonObject) : Single<UpdateResult> {
            val command       = coaJson.getString(JsonMsgLabel.command.name)
            val subCommand    = coaJson.getString(JsonMsgLabel.subCommand.name)
            // coa_type falls back to PERSONAL when absent; every other missing key binds as SQL
            // NULL.
            val coaType       = coaJson.getString(JsonMsgLabel.coa_type.name, CoaType.PERSONAL.name)
            val nasIp         = coaJson.getString(JsonMsgLabel.nas_ip.name)
            val session       = coaJson.getString(JsonMsgLabel.session.name)
            val vrf           = coaJson.getString(JsonMsgLabel.vrf.name)
            val nodeId        = coaJson.getString(JsonMsgLabel.node_id.name)
            val apIp          = coaJson.getString(JsonMsgLabel.ap_ip.name)
            val filterId      = coaJson.getString(JsonMsgLabel.filter_id.name)
            val serviceName   = coaJson.getString(JsonMsgLabel.service_name.name)
            val appsId        = coaJson.getString(JsonMsgLabel.apps_id.name)

            // Holds the current instant as epoch millis, so the UTC zone step leaves the value
            // unchanged; Timestamp.toString then formats it in the JVM default time zone as
            // yyyy-mm-dd hh:mm:ss.fffffffff.
            val queuedDateTimestamp = Timestamp(ZonedDateTime.now().withZoneSameInstant(ZoneOffset.UTC).toInstant().toEpochMilli()).toString()
            // A supplied queued_date string is bound as is, without the parsing that the
            // connection overload applies.
            val queuedDate    = coaJson.getString(JsonMsgLabel.queued_date.name, queuedDateTimestamp)

            val sqlInsertCoaLogParams = JsonArray()

            sqlInsertCoaLogParams.add(command)
            sqlInsertCoaLogParams.add(subCommand)
            sqlInsertCoaLogParams.add(coaType)
            sqlInsertCoaLogParams.add(nasIp)
            sqlInsertCoaLogParams.add(session)
            sqlInsertCoaLogParams.add(vrf)
            sqlInsertCoaLogParams.add(nodeId)
            sqlInsertCoaLogParams.add(apIp)
            sqlInsertCoaLogParams.add(filterId)
            sqlInsertCoaLogParams.add(serviceName)
            sqlInsertCoaLogParams.add(appsId)
            sqlInsertCoaLogParams.add(queuedDate)

            // Pool-level update: the client takes and releases its own connection, so no child
            // rows follow from this call.
            return pcrfMysqlClient.rxUpdateWithParams(INSERT_COALOG_PREPARED, sqlInsertCoaLogParams)
        }

        /**
         * Connection variant used by insertFullCoalog; the caller owns conn and closes it.
         */
        fun insertCoalogTemplate(sqlConnection: SQLConnection, coaJson: JsonObject) : Observable<UpdateResult> {
            val command       = coaJson.getString(JsonMsgLabel.command.name)
            val subCommand    = coaJson.getString(JsonMsgLabel.subCommand.name)
            val coaType       = coaJson.getString(JsonMsgLabel.coa_type.name, CoaType.PERSONAL.name)
            val nasIp         = coaJson.getString(JsonMsgLabel.nas_ip.name)
            val session       = coaJson.getString(JsonMsgLabel.session.name)
            val vrf           = coaJson.getString(JsonMsgLabel.vrf.name)
            val nodeId        = coaJson.getString(JsonMsgLabel.node_id.name)
            val apIp          = coaJson.getString(JsonMsgLabel.ap_ip.name)
            val filterId      = coaJson.getString(JsonMsgLabel.filter_id.name)
            val serviceName   = coaJson.getString(JsonMsgLabel.service_name.name)
            val appsId        = coaJson.getString(JsonMsgLabel.apps_id.name)

            // A supplied queued_date must be zoned ISO text that ZonedDateTime.parse accepts.
            // Otherwise parse throws during this call, before any SQL runs; insertFullCoalog's
            // defer turns that into a stream error.
            val queuedDate    = coaJson.getString(JsonMsgLabel.queued_date.name)
                    ?.let { Timestamp(ZonedDateTime.parse(it).withZoneSameInstant(ZoneOffset.UTC).toInstant().toEpochMilli()).toString() }
                    ?: Timestamp(ZonedDateTime.now().withZoneSameInstant(ZoneOffset.UTC).toInstant().toEpochMilli()).toString()

            val sqlInsertCoaLogParams = JsonArray()

            sqlInsertCoaLogParams.add(command)
            sqlInsertCoaLogParams.add(subCommand)
            sqlInsertCoaLogParams.add(coaType)
            sqlInsertCoaLogParams.add(nasIp)
            sqlInsertCoaLogParams.add(session)
            sqlInsertCoaLogParams.add(vrf)
            sqlInsertCoaLogParams.add(nodeId)
            sqlInsertCoaLogParams.add(apIp)
            sqlInsertCoaLogParams.add(filterId)
            sqlInsertCoaLogParams.add(serviceName)
            sqlInsertCoaLogParams.add(appsId)
            sqlInsertCoaLogParams.add(queuedDate)

            // Converted to an Observable so insertFullCoalog can flatMap the UpdateResult and read
            // its generated keys.
            return sqlConnection.rxUpdateWithParams(INSERT_COALOG_PREPARED, sqlInsertCoaLogParams)
                    .toObservable()
        }

        /**
         * Builds one batch row per service, shaped [coalogId, service as string]. A missing or
         * empty list skips the database and emits a single null, so the chain in insertFullCoalog
         * still proceeds.
         */
        fun insertCoalogServiceList(copy: JsonObject, coalogId: Long, conn: SQLConnection): Observable<List<Int>> {
            return copy.getJsonArray(JsonMsgLabel.service_list.name)
                    ?.takeIf { !it.isEmpty }
                    ?.let { it.map { JsonArray().add(coalogId).add(it.toString()) } }
                    ?.let { conn.rxBatchWithParams(INSERT_COALOG_SERVICE_LIST, it) }
                    ?.toObservable()
                    ?: Observable.just(null)
        }

        /**
         * Follows the same pattern for the avpair array, with each element stringified through
         * toString.
         */
        fun insertAvPairs(coaJson: JsonObject, coalogId: Long, conn: SQLConnection): Observable<List<Int>> {
            return coaJson.getJsonArray(JsonMsgLabel.avpair.name)
                    ?.takeIf { !it.isEmpty }
                    ?.let { it.map { JsonArray().add(coalogId).add(it.toString()) } }
                    ?.let { conn.rxBatchWithParams(INSERT_COALOG_AVPAIR, it) }
                    ?.toObservable()
                    ?: Observable.just(null)
        }

        /**
         * Args keep their JSON type instead of being stringified. After mapping, apply appends
         * each row's index in place. For example, args ["a","b"] become [id,"a",0] and [id,"b",1],
         * matching the coalog_id, arg and arg_number columns.
         */
        fun insertCoalogArgs(coaJson: JsonObject, coalogId: Long, conn: SQLConnection): Observable<List<Int>> {
            return coaJson.getJsonArray(JsonMsgLabel.args.name)
                    ?.takeIf { !it.isEmpty }
                    ?.let { it.map { JsonArray().add(coalogId).add(it) } }
                    ?.apply { forEachIndexed { i: Int, ja: JsonArray -> ja.add(i) } }
                    ?.let { conn.rxBatchWithParams(INSERT_COALOG_ARGS, it) }
                    ?.toObservable()
                    ?: Observable.just(null)
        }

        /**
         * Each step starts only after the previous one emits, so an error in any insert skips the
         * later ones. The first generated key becomes coalogId. Results from the args and AV pair
         * batches are dropped, and the stream emits only the service-list batch result, or null
         * when there are no services. doAfterTerminate closes the connection after either
         * completion or error.
         */
        fun insertFullCoalog(pcrfMysqlClient: JDBCClient, coaJson: JsonObject): Observable<List<Int>> {
            return pcrfMysqlClient.rxGetConnection()
                    .toObservable()
                    .flatMap { conn ->
                        Observable.defer { insertCoalogTemplate(conn, coaJson) }
                                .flatMap { coalog -> coalog.keys.getLong(0)
                                        .let { coalogId ->
                                            insertCoalogArgs(coaJson, coalogId, conn)
                                                    .flatMap { insertAvPairs(coaJson, coalogId, conn) }
                                                    .flatMap { insertCoalogServiceList(coaJson, coalogId, conn) } } }
                                .doAfterTerminate { conn.close() }
                    }
        }
    }

}
