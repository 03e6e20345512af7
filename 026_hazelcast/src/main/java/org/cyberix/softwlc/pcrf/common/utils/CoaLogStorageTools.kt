/*
 * Stores a CoA request as one coalog row plus child rows for its args, AV pairs and service list,
 * all keyed by the generated coalog id. insertFullCoalog borrows one pooled connection and inserts
 * the parent row through insertCoalogTemplate. It then reads the generated key and runs the three
 * batch inserts one after another on that same connection. The other statements cover result
 * updates, reading child rows back and purging old rows.
 */
package org.cyberix.softwlc.pcrf.common.utils

import io.reactivex.Observable
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.ext.sql.UpdateResult
import io.vertx.reactivex.ext.jdbc.JDBCClient
import io.vertx.reactivex.ext.sql.SQLConnection
import java.time.LocalDateTime
import org.cyberix.softwlc.pcrf.common.cisco.CoaType
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel

class CoaLogStorageTools {
    companion object {
        /**
         * The twelve placeholders take, in order, the values that insertCoalogTemplate adds to its
         * JsonArray. The last one is wrapped in TIMESTAMP() so the database converts the ISO text
         * of queued_date.
         */
        val INSERT_COALOG_PREPARED = "INSERT INTO coalog(" +
                "command, " +
                "subCommand, " +
                "coa_type, " +
                "nas_ip, " +
                "session, " +
                "vrf, " +
                "node_id, " +
                "ap_ip, " +
                "filter_id, " +
                "service_name, " +
                "apps_id, " +
                "queued_date" +
                ")\n" +
                "VALUES(?,?,?,?,?,?,?,?,?,?,?,TIMESTAMP(?))"

        const val INSERT_COALOG_AVPAIR = "INSERT INTO coalog_avpairs(coalog_id, avpair) VALUES(?,?)"
        const val INSERT_COALOG_SERVICE_LIST = "INSERT INTO coalog_service_list(coalog_id, service) VALUES(?,?)"
        /**
         * arg_number keeps each arg's position, which SELECT_COALOG_ARGS uses to return args in
         * their original order.
         */
        const val INSERT_COALOG_ARGS = "INSERT INTO coalog_args(coalog_id, arg, arg_number) VALUES(?,?,?)"
        const val UPDATE_COALOG_RESULT = "UPDATE coalog SET complete_date=?, message_key=?, message=?, code=? WHERE id=?"

        const val SELECT_COALOG_ARGS = "SELECT arg FROM coalog_args WHERE coalog_id=? ORDER BY arg_number ASC"
        const val SELECT_COALOG_SERVICE_LIST  = "SELECT service FROM coalog_service_list WHERE coalog_id=?"
        const val SELECT_COALOG_AVPAIRS  = "SELECT avpair FROM coalog_avpairs WHERE coalog_id=?"

        /**
         * Removes rows queued before the first cutoff or completed before the second; the two
         * placeholders are bound separately.
         */
        const val CLEAR_COALOG = "DELETE FROM coalog WHERE queued_date < ? OR complete_date < ?"

        /**
         * Inserts only the parent row; insertFullCoalog reads the new id from the keys of the
         * returned UpdateResult. Absent string fields are added as null, except coa_type, which
         * defaults to the PERSONAL name.
         */
        fun insertCoalogTemplate(sqlConnection: SQLConnection, coaJson: JsonObject): Observable<UpdateResult> {
            val command = coaJson.getString(JsonMsgLabel.command.name)
            val subCommand = coaJson.getString(JsonMsgLabel.subCommand.name)
            val coaType = coaJson.getString(JsonMsgLabel.coa_type.name, CoaType.PERSONAL.name)
            val nasIp = coaJson.getString(JsonMsgLabel.nas_ip.name)
            val session = coaJson.getString(JsonMsgLabel.session.name)
            val vrf = coaJson.getString(JsonMsgLabel.vrf.name)
            val nodeId = coaJson.getString(JsonMsgLabel.node_id.name)
            val apIp = coaJson.getString(JsonMsgLabel.ap_ip.name)
            val filterId = coaJson.getString(JsonMsgLabel.filter_id.name)
            val serviceName = coaJson.getString(JsonMsgLabel.service_name.name)
            val appsId = coaJson.getString(JsonMsgLabel.apps_id.name)
            var queuedDate = coaJson.getString(JsonMsgLabel.queued_date.name)

            // A supplied queued_date is parsed and printed again, so text that is not an ISO local
            // date-time throws here before any SQL runs. A missing value becomes the current local
            // time.
            queuedDate = if (queuedDate == null){
                LocalDateTime.now().toString()
            } else {
                LocalDateTime.parse(queuedDate).toString()
            }

            val sqlInsertCoaLogParams = JsonArray()
                .add(command)
                .add(subCommand)
                .add(coaType)
                .add(nasIp)
                .add(session)
                .add(vrf)
                .add(nodeId)
                .add(apIp)
                .add(filterId)
                .add(serviceName)
                .add(appsId)
                .add(queuedDate)

            return sqlConnection.rxUpdateWithParams(INSERT_COALOG_PREPARED, sqlInsertCoaLogParams).toObservable()
        }

        fun insertCoalogServiceList(
            copy: JsonObject,
            coalogId: Long,
            conn: SQLConnection
        ): Observable<List<Int>> {
            val serviceList = copy.getJsonArray(
                JsonMsgLabel.service_list.name
            )
            // Each entry is converted with toString. An absent or empty array emits an empty list
            // without touching the database, so the chain in insertFullCoalog still moves on.
            if (serviceList != null && !serviceList.isEmpty) {
                val sqlBatchParams: List<JsonArray> = serviceList.map { service ->
                    JsonArray().add(coalogId).add(service.toString())
                }
                return conn.rxBatchWithParams(INSERT_COALOG_SERVICE_LIST, sqlBatchParams).toObservable()
            }
            return Observable.just(mutableListOf())
        }

        fun insertAvPairs(
            coaJson: JsonObject,
            coalogId: Long,
            conn: SQLConnection
        ): Observable<List<Int>> {
            val avPairs = coaJson.getJsonArray(JsonMsgLabel.avpair.name)
            // Same rule as the service list: one batch row per element, or an empty list when
            // there is nothing to insert.
            if (avPairs != null && !avPairs.isEmpty) {
                val sqlBatchParams: List<JsonArray> = avPairs.map { avpair ->
                    JsonArray().add(coalogId).add(avpair.toString())
                }
                return conn.rxBatchWithParams(INSERT_COALOG_AVPAIR, sqlBatchParams).toObservable()
            }
            return Observable.just(mutableListOf())
        }

        fun insertCoalogArgs(
            coaJson: JsonObject,
            coalogId: Long,
            conn: SQLConnection
        ): Observable<List<Int>> {
            val argsArray = coaJson.getJsonArray(JsonMsgLabel.args.name)
            if (argsArray != null && !argsArray.isEmpty) {
                // Args are bound as they are, not as strings. Appending the index afterwards turns
                // args [a, b] into [id, a, 0] and [id, b, 1], which fills the arg_number
                // placeholder.
                val list = argsArray.map { arg ->
                    JsonArray().add(coalogId).add(arg)
                }
                list.forEachIndexed { index, jsonArray -> jsonArray.add(index) }
                return conn.rxBatchWithParams(INSERT_COALOG_ARGS, list).toObservable()
            }
            return Observable.just(mutableListOf())
        }

        /**
         * defer postpones the parent insert until subscription, so a throw such as a bad
         * queued_date arrives as onError. doAfterTerminate closes the connection after completion
         * or error, but not on dispose. The value emitted downstream is the service list batch
         * result.
         */
        fun insertFullCoalog(pcrfMysqlClient: JDBCClient, coaJson: JsonObject): Observable<List<Int>> {
            return pcrfMysqlClient.rxGetConnection().toObservable().flatMap { conn ->
                Observable.defer { insertCoalogTemplate(conn, coaJson) }.flatMap { insertResult ->
                    val coalogId = insertResult.keys.getLong(0)

                    // Each batch starts only after the previous Observable emits. Each one emits
                    // once, so each batch runs once. No transaction is started here.
                    insertCoalogArgs(coaJson, coalogId, conn).flatMap {
                        insertAvPairs(coaJson, coalogId, conn)
                    }.flatMap {
                        insertCoalogServiceList(coaJson, coalogId, conn)
                    }
                }.doAfterTerminate { conn.close() }
            }
        }
    }
}
