/*
 * Answers event-bus requests for a page of user sessions from the sessions table, plus the total
 * number of matching rows. execute turns whitelisted request fields into one SQL filter string
 * that both the page query and the count query reuse. On a single pooled connection, getSessions
 * runs first and countSessions runs only after it succeeds, and both fill the same reply object.
 * For each session row, the linked L2 interface sessions are loaded on that same connection. The
 * connection is closed before the message is answered, and any failure is reported with the MySQL
 * storage error code.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import io.reactivex.Observable
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.ext.sql.ResultSet
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.core.eventbus.Message
import io.vertx.reactivex.ext.jdbc.JDBCClient
import io.vertx.reactivex.ext.sql.SQLConnection

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.common.utils.SqlTools
import org.cyberix.softwlc.pcrf.common.utils.UserSessionStorageTools
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue

class ProcessGetUserSessionListVerticle : AbstractVerticle() {

    private lateinit var pcrfMysqlClient: JDBCClient

    private lateinit var logger: Logger

    override fun start(startPromise: Promise<Void>?) {
        logger = LogManager.getLogger(ProcessGetUserSessionListVerticle::class.java)
        // Uses the "sql.pcrf" config section when present, otherwise DbConst.PCRF_DB_DEFAULT.
        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf")

        // The start promise completes only after the consumer registration has propagated, so the
        // verticle reports ready only once it can receive requests.
        vertx.eventBus().consumer<JsonObject>("process.get.user.session.list.verticle") {
            execute(it)
        }.rxCompletionHandler().subscribe({
            logger.error("Started. Version: {${javaClass.`package`.implementationVersion}}")
            startPromise?.complete()
        }) { error ->
            startPromise?.fail(error)
        }
    }

    private fun execute(request: Message<JsonObject>) {
        val requestObject = request.body()

        // Missing limit or offset fall back to DbConst defaults, and both are echoed back in the
        // reply.
        val limit = requestObject.getInteger(JsonMsgLabel.limit.name, DbConst.DEF_LIMIT)
        val offset = requestObject.getInteger(JsonMsgLabel.offset.name, DbConst.DEF_OFFSET)

        val paramValueMap = getParamStringValueMap(requestObject)
        // The same filter is appended to both queries, so the total and the page see the same
        // conditions. The count has no LIMIT or OFFSET, so it covers every matching row.
        val filterFromRequest = SqlTools.createQueryFiltersFromMap(paramValueMap)

        val countSessionsQuery = """SELECT COUNT(id) FROM sessions $filterFromRequest"""

        // Column order matters: getSessions reads id, nas_ip, vrf and session from positions 0 to
        // 3, and the whole row is handed to mapResultArrayToSession.
        val loadSessionsQuery = """
            SELECT id, nas_ip, vrf, session, user_name, user_domain, l2interface,
            tariff, tariff_domain, ap_domain, auth_status, acct_status,
            mac, acctinterval, session_timeout, last_activity, start_date, stop_date, auth_date,
            acctsessiontime, calledstationid, framedipaddress, framedprotocol, nasportid, nasporttype,
            acctssid, connectinfoStart, connectinfoStop, subscriber_version, advertising,
            ap_bytes_input_octets_64,ap_bytes_output_octets_64,ap_bytes_inputpacketsdrop,
            ap_bytes_outputpacketsdrop,ap_bytes_inputbytesdrop,ap_bytes_outputbytesdrop,
            ap_bytes_outputpacketlost, idle_timeout FROM sessions
        """ + filterFromRequest + """ LIMIT $limit OFFSET $offset"""


        val reply = JsonObject()
        reply.put(JsonMsgLabel.limit.name, limit)
        reply.put(JsonMsgLabel.offset.name, offset)

        // compose starts the count only if loading the sessions succeeded, and both queries run on
        // the same connection.
        pcrfMysqlClient.rxGetConnection().subscribe({ connection ->
            getSessions(reply, loadSessionsQuery, connection)
                    .compose { sessionsReply: JsonObject -> countSessions(sessionsReply, countSessionsQuery, connection) }
                    .onComplete { sessionsResult ->
                        SqlTools.closeRx(connection, logger)
                        if (sessionsResult.succeeded()) {
                            request.reply(sessionsResult.result())
                        } else {
                            request.fail(PcrfErrorCode.mysqlStorageError.code, sessionsResult.cause().localizedMessage)
                        }
                    }
        }) { error ->
            logger.error("Failed to get connection to cyberix_pcrf db", error)
            request.fail(PcrfErrorCode.mysqlStorageError.code, error.localizedMessage)
        }
    }

    /**
     * Keeps only entries with non-null values whose keys are in GET_USER_SESSION_LIST_PARS, and
     * stringifies each value. For example, an Integer 5 becomes "5" and a null field is dropped.
     */
    private fun getParamStringValueMap(inputJson: JsonObject): Map<String, String> {
        return inputJson.map.filter {
            it.value != null
        }.filter {
            PcrfConst.GET_USER_SESSION_LIST_PARS.contains(it.key)
        }.map {
            it.key to it.value.toString()
        }.toMap()
    }

    /**
     * Completes with the reply holding status, amount and data, or fails with a message that the
     * caller turns into mysqlStorageError.
     */
    private fun getSessions(reply: JsonObject, loadSessionsQuery: String, connection: SQLConnection): Future<JsonObject> {
        val sessionLoadResult = Promise.promise<JsonObject>()

        connection.rxQuery(loadSessionsQuery).toObservable()
                .filter { resultSet: ResultSet -> resultSet.results != null && resultSet.results.isNotEmpty() }
                .flatMap { resultSet: ResultSet -> Observable.fromIterable(resultSet.results) }
                .filter { resultArray: JsonArray -> !resultArray.isEmpty }
                .flatMap { resultArray: JsonArray ->
                    val sessionKey = SessionKey(resultArray.getString(1), resultArray.getString(2), resultArray.getString(3))
                    // The key is built from nas_ip, vrf and session, then passed to toKeyJson for
                    // the serialized entry.
                    val session: UserSessionValue = UserSessionStorageTools.mapResultArrayToSession(resultArray)

                    Observable.just(Triple(resultArray.getLong(0), sessionKey, session))
                }
                .flatMap { sessionTriple ->
                    val sessionId: Long = sessionTriple.first
                    val session: UserSessionValue = sessionTriple.third

                    // This issues one extra query per session row, keyed by the row id.
                    UserSessionStorageTools.rxLoadL2SessionsBySessionId(sessionId, connection)
                            .toObservable()
                            .map { l2Map ->
                                if (l2Map.isNotEmpty()) {
                                    // An empty map leaves l2interfaceSession untouched. If no
                                    // result is emitted at all, switchIfEmpty passes the triple
                                    // through unchanged.
                                    session.l2interfaceSession = l2Map
                                }
                                sessionTriple
                            }
                            .switchIfEmpty(Observable.just(sessionTriple))
                }
                .map { sessionTriple: Triple<Long, SessionKey, UserSessionValue> ->
                    sessionTriple.third.toKeyJson(sessionTriple.second)
                }
                .switchIfEmpty(Observable.empty())
                .toList()
                .subscribe({ sessionList: MutableList<JsonObject> ->

                    PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success)

                    // An empty page still counts as success, with amount 0 and an empty data
                    // array.
                    if (sessionList.isEmpty()) {
                        reply.put(JsonMsgLabel.amount.name, 0)
                        reply.put(JsonMsgLabel.data.name, JsonArray())
                    } else {
                        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success)
                        // amount is the number of rows on this page, not the filtered total that
                        // countSessions adds.
                        reply.put(JsonMsgLabel.amount.name, sessionList.size)
                        reply.put(JsonMsgLabel.data.name, JsonArray(sessionList))
                    }

                    sessionLoadResult.complete(reply)

                }) { error ->
                    sessionLoadResult.fail("Failed to load user sessions from db ${error.localizedMessage}")
                }
        return sessionLoadResult.future()
    }

    private fun countSessions(reply: JsonObject, countQuery: String, connection: SQLConnection): Future<JsonObject> {
        val countResult = Promise.promise<JsonObject>()

        connection.rxQuerySingle(countQuery).subscribe({ resultArray: JsonArray ->
            val count = resultArray.takeIf { !it.isEmpty }?.getLong(0) ?: 0L
            // An empty result row gives 0 through the elvis fallback. For example, if no rows
            // match the filter, total is 0.
            reply.put(JsonMsgLabel.total.name, count)
            countResult.complete(reply)
        }, { error ->
            countResult.fail("Failed to count sessions in db: ${error.localizedMessage}")
        })

        return countResult.future()
    }
}
