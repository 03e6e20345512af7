/*
 * Answers node-local event-bus requests on open.session.verticle.local about sessions and tariffs.
 * It pages and counts the Hazelcast sessions map, lists and evicts entries of the mysqlTariff map,
 * and counts rows of the MySQL sessions table by state. processLocal dispatches on the command
 * field, and each handler replies to or fails the message itself. A statistics request builds one
 * count query per requested type, runs them on worker threads and replies only after all succeed;
 * the request's AVP filters are appended as an AND clause to every query. The maps and the JDBC
 * client are fetched once in start and shared by all handlers.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import com.hazelcast.core.Hazelcast
import com.hazelcast.map.IMap
import io.reactivex.Observable
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.ext.sql.ResultSet
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.core.RxHelper
import io.vertx.reactivex.core.eventbus.Message
import io.vertx.reactivex.ext.jdbc.JDBCClient
import java.util.StringJoiner
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.mysql.TariffValue
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools.appendStatus
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools.replyRxFail
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools.replyRxOk
import org.cyberix.softwlc.hazelcast.radius.SessionAuthState
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionPair
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.tools.JsonCollector
import org.intellij.lang.annotations.Language

class OpenSessionVerticleLocal : AbstractVerticle() {

    private lateinit var logger: Logger
    private lateinit var mysqlTariffMap: IMap<String, TariffValue>
    private lateinit var userMap: IMap<SessionKey, UserSessionValue>
    private lateinit var pcrfMysqlClient: JDBCClient
    /**
     * Number of accounting intervals used by the expired-session filter; taken from
     * session.storage's interval.number.expired, default 3.
     */
    private var intervalNumberExpired: Int = 0

    override fun start(startPromise: Promise<Void>?) {
        logger = LogManager.getLogger(OpenSessionVerticleLocal::class.java)
        // Takes the first Hazelcast instance running in this JVM, such as the one the clustered
        // Vert.x start-up creates; with none running, next() throws and start fails before the
        // consumer is registered.
        val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()
        mysqlTariffMap = hazelcast.getMap("mysqlTariff")
        userMap = hazelcast.getMap(PcrfDatabase.sessions.name)

        val jDbConfig = config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT)
        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, jDbConfig, "sql.pcrf")
        val configs = config().getJsonObject("session.storage", PcrfConst.SESSION_STORAGE_DEFAULT)
        intervalNumberExpired = configs.getInteger("interval.number.expired", 3)!!

        // A local consumer receives only messages sent within this Vert.x instance, not from other
        // cluster nodes. The start promise completes once registration is done, and fails if
        // registration fails.
        vertx.eventBus()
            .localConsumer<JsonObject>("open.session.verticle.local") { processLocal(it) }
            .rxCompletionHandler()
            .subscribe(
                {
                    logger.error("Started. Version: {${javaClass.`package`.implementationVersion}}")
                    startPromise?.complete()
                },
                {
                    logger.error("Error while open consumer open.session.verticle.local", it)
                    startPromise?.fail(it)
                }
            )
    }

    private fun processLocal(message: Message<JsonObject>) {
        // A message without a body fails with incompletePacket, naming body as the missing part.
        if (message.body() == null) {
            val reply = JsonObject()
            appendStatus(reply, PcrfErrorCode.incompletePacket, "body", "open.session.verticle.local")
            logger.error(reply.encodePrettily())
            message.fail(PcrfErrorCode.incompletePacket.code, reply.encode())
            return
        }
        val commandStr = message.body().getString(JsonMsgLabel.command.name)
        try {
            // Commands are matched by their enum names, and an unmatched one fails with
            // unexpectedCommand. An IllegalArgumentException thrown synchronously by a handler is
            // answered with unknownCommand instead.
            when (commandStr) {
                PcrfCommand.getLruUserSessionList.name -> getLruUserSessionList(message)
                PcrfCommand.getLruUserSessionListTotal.name -> getLruUserSessionListTotal(message)
                PcrfCommand.getLruTariff.name -> getLruTariff(message)
                PcrfCommand.evictTariff.name -> evictTariff(message)
                PcrfCommand.getUserSessionStat.name -> processGetUserSessionStat(message)
                else -> {
                    val reply = JsonObject()
                    appendStatus(
                        reply,
                        PcrfErrorCode.unexpectedCommand,
                        commandStr,
                        "open.session.verticle.local"
                    )
                    logger.error(reply.encodePrettily())
                    message.fail(PcrfErrorCode.unexpectedCommand.code, reply.encode())
                }
            }
        } catch (ie: IllegalArgumentException) {
            val err = PcrfErrorCode.unknownCommand
            val errs = err.getMsg(null, commandStr)
            logger.error(errs, ie)
            message.fail(err.code, errs)
        }
    }

    /**
     * Every entry of userMap is read and sorted in SessionPair's order before offset and limit cut
     * the page. For example, offset 20 with limit 10 returns the 21st to 30th entries. The reply
     * echoes limit and offset and gives the page's size as amount, which is below limit on the
     * last page.
     */
    private fun getLruUserSessionList(message: Message<JsonObject>) {
        try {
            val reply = JsonObject()
            appendStatus(reply, PcrfErrorCode.success)
            val limit = message.body().getInteger(JsonMsgLabel.limit.name, DbConst.DEF_LIMIT)
            val offset = message.body().getInteger(JsonMsgLabel.offset.name, 0)
            Observable.fromIterable(userMap.entries)
                .map { SessionPair(it) }
                .sorted()
                .skip(offset.toLong())
                .take(limit.toLong())
                .map { e -> e.toJson() }
                .collect({ JsonArray() }, { collection, element -> collection.add(element) })
                .subscribe({ result ->
                    reply.put(JsonMsgLabel.amount.name, result.size())
                    reply.put(JsonMsgLabel.data.name, result)
                    reply.put(JsonMsgLabel.limit.name, limit)
                    reply.put(JsonMsgLabel.offset.name, offset)
                    message.reply(reply)
                }) { e ->
                    logger.error("Error", e)
                    message.fail(1, e.message)
                }
        } catch (exc: Exception) {
            logger.error("Error", exc)
            message.fail(1, exc.message)
        }
    }

    /**
     * Replies with the number of entries in the sessions map as total.
     */
    private fun getLruUserSessionListTotal(message: Message<JsonObject>) {
        try {
            val reply = JsonObject()
            appendStatus(reply, PcrfErrorCode.success)
            val s = JsonMsgLabel.total.name
            reply.put(s, userMap.size)
            message.reply(reply)
        } catch (exc: Exception) {
            logger.error("Error", exc)
            message.fail(1, exc.message)
        }
    }

    private fun getLruTariff(message: Message<JsonObject>) {
        try {
            val reply = JsonObject()
            appendStatus(reply, PcrfErrorCode.success)
            // Each tariff is encoded together with its key by toCodeJson, and the array's size is
            // reported as amount.
            val array = mysqlTariffMap.entries.stream()
                .map { e -> e.value.toCodeJson(e.key) }
                .collect(JsonCollector())
            reply.put(JsonMsgLabel.amount.name, array.size())
            reply.put(JsonMsgLabel.data.name, array)
            message.reply(reply)
        } catch (exc: Exception) {
            logger.error("Error", exc)
            message.fail(1, exc.message)
        }
    }

    /**
     * Requires a non-empty tariff array of non-empty names. All names are checked before any is
     * evicted, so one empty name fails the request and leaves the map untouched.
     */
    private fun evictTariff(message: Message<JsonObject>) {
        val request = message.body()
        val tariffs = request.getJsonArray(JsonMsgLabel.tariff.name)?.takeIf { !it.isEmpty }
        if (tariffs == null) {
            replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, JsonMsgLabel.tariff.name)
        } else {
            val keys = ArrayList<String>()
            for (element in tariffs) {
                val tariff = element as String
                if (tariff.isEmpty()) {
                    replyRxFail(
                        PcrfErrorCode.mandatoryParamNotFound, message, null, logger, JsonMsgLabel.tariff.name
                    )
                    return
                }
                keys.add(tariff)
            }
            for (key in keys) {
                // evict drops the key from the map's memory without deleting it from a map store,
                // and returns false when the key was not held. Success is replied even when
                // nothing was evicted.
                val evicted = mysqlTariffMap.evict(key)
                logger.debug("Tariff {} {}", key, if (evicted) " evicted" else " not evicted")
            }
            replyRxOk(message, PcrfErrorCode.success)
        }
    }

    /**
     * Counts sessions whose auth status is null or NONE, narrowed by the AVP filters. Completes
     * with the pair ("opened", count); fails on a query error or an empty row. The other count
     * futures below follow the same pattern.
     */
    private fun openFuture(request: JsonArray): Future<Pair<String, Long>> {
        val promise = Promise.promise<Pair<String, Long>>()
        val openCountQuery = "$OPEN_SESSION_COUNT ${request.createFiltersFromAVPArray()}"
        // The query and the handling of its result both run on Vert.x's blocking scheduler rather
        // than on the event loop.
        pcrfMysqlClient.rxQuerySingle(openCountQuery)
            .subscribeOn(RxHelper.blockingScheduler(vertx))
            .observeOn(RxHelper.blockingScheduler(vertx))
            .subscribe({ result ->
                result.takeIf { !it.isEmpty }?.let { array ->
                    val count = array.getLong(0)
                    logger.debug("'{}' query {}, result {}", "opened", openCountQuery, count)
                    promise.complete("opened" to count)
                } ?: promise.fail("Failed to get count of OPEN sessions. Empty results")
            }, { promise.fail(it) })
        return promise.future()
    }

    /**
     * Counts sessions with ACCEPTED auth status; the pair is keyed "accepted".
     */
    private fun acceptFuture(request: JsonArray): Future<Pair<String, Long>> {
        val promise = Promise.promise<Pair<String, Long>>()
        val acceptCountQuery = "$ACCEPTED_SESSION_COUNT ${request.createFiltersFromAVPArray()}"
        pcrfMysqlClient.rxQuerySingle(acceptCountQuery)
            .subscribeOn(RxHelper.blockingScheduler(vertx))
            .observeOn(RxHelper.blockingScheduler(vertx))
            .subscribe({ result ->
                result.takeIf { !it.isEmpty }?.let { array ->
                    val count = array.getLong(0)
                    logger.debug("'{}' query {}, result {}", "accepted", acceptCountQuery, count)
                    promise.complete("accepted" to count)
                } ?: promise.fail("Failed to get count of ACCEPTED sessions. Empty results")
            }, { promise.fail(it) })
        return promise.future()
    }

    /**
     * Counts sessions with REJECTED auth status; the pair is keyed "rejected".
     */
    private fun rejectFuture(request: JsonArray): Future<Pair<String, Long>> {
        val promise = Promise.promise<Pair<String, Long>>()
        val rejectedCountQuery = "$REJECTED_SESSION_COUNT ${request.createFiltersFromAVPArray()}"
        pcrfMysqlClient.rxQuerySingle(rejectedCountQuery)
            .subscribeOn(RxHelper.blockingScheduler(vertx))
            .observeOn(RxHelper.blockingScheduler(vertx))
            .subscribe({ result ->
                result.takeIf { !it.isEmpty }?.let { array ->
                    val count = array.getLong(0)
                    logger.debug("'{}' query {}, result {}", "rejected", rejectedCountQuery, count)
                    promise.complete("rejected" to count)
                } ?: promise.fail("Failed to get count of REJECTED sessions. Empty results")
            }, { promise.fail(it) })
        return promise.future()
    }

    /**
     * Counts sessions that have a stop date, whatever their auth status; the pair is keyed
     * "closed_await_delete".
     */
    private fun closeFuture(request: JsonArray): Future<Pair<String, Long>> {
        val promise = Promise.promise<Pair<String, Long>>()
        val closedCountQuery = "$CLOSE_SESSION_COUNT ${request.createFiltersFromAVPArray()}"
        pcrfMysqlClient.rxQuerySingle(closedCountQuery)
            .subscribeOn(RxHelper.blockingScheduler(vertx))
            .observeOn(RxHelper.blockingScheduler(vertx))
            .subscribe({ result ->
                result.takeIf { !it.isEmpty }?.let { array ->
                    val count = array.getLong(0)
                    logger.debug("'{}' query {}, result {}", "closed_await_delete", closedCountQuery, count)
                    promise.complete("closed_await_delete" to count)
                } ?: promise.fail("Failed to get count of CLOSED sessions. Empty results")
            }, { promise.fail(it) })
        return promise.future()
    }

    /**
     * Counts every row matching the filters. WHERE 1=1 gives the AND-prefixed filter clause
     * something to attach to. The pair is keyed "total_stored".
     */
    private fun totalFuture(request: JsonArray): Future<Pair<String, Long>> {
        val promise = Promise.promise<Pair<String, Long>>()
        val totalCountQuery = "$TOTAL_SESSION_COUNT ${request.createFiltersFromAVPArray()}"
        pcrfMysqlClient.rxQuerySingle(totalCountQuery)
            .subscribeOn(RxHelper.blockingScheduler(vertx))
            .observeOn(RxHelper.blockingScheduler(vertx))
            .subscribe({ result ->
                result.takeIf { !it.isEmpty }?.let { array ->
                    val count = array.getLong(0)
                    logger.debug("'{}' query {}, result {}", "total_stored", totalCountQuery, count)
                    promise.complete("total_stored" to count)
                } ?: promise.fail("Failed to get count of TOTAL sessions. Empty results")
            }, { promise.fail(it) })
        return promise.future()
    }

    /**
     * Uses rxQuery rather than rxQuerySingle and reads the first column of the first row. Counts
     * accepted sessions without a stop date; the pair is keyed "active".
     */
    private fun activeFuture(request: JsonArray): Future<Pair<String, Long>> {
        val promise = Promise.promise<Pair<String, Long>>()
        val activeCountQuery = "$ACTIVE_SESSION_COUNT ${request.createFiltersFromAVPArray()}"
        pcrfMysqlClient.rxQuery(activeCountQuery)
            .subscribeOn(RxHelper.blockingScheduler(vertx))
            .observeOn(RxHelper.blockingScheduler(vertx))
            .subscribe({ rs: ResultSet ->
                rs.results.takeIf { !it.isNullOrEmpty() }?.let { results ->
                    val resultArray = results[0] as JsonArray
                    val count = resultArray.getLong(0)
                    logger.debug("'{}' query {}, result {}", "active", activeCountQuery, count)
                    promise.complete("active" to count)
                } ?: promise.fail("Failed to get count of ACTIVE sessions. Empty results")
            }, { promise.fail(it) })
        return promise.future()
    }

    /**
     * Counts accepted sessions whose acct_status is not 3 and that pass getExpiredSessionFilter,
     * called with 60000 and intervalNumberExpired. The AVP filters follow that clause, and the
     * pair is keyed "expired".
     */
    private fun expiredFuture(request: JsonArray): Future<Pair<String, Long>> {
        val promise = Promise.promise<Pair<String, Long>>()
        val expiredSessionFilter = getExpiredSessionFilter(60000, intervalNumberExpired)
        val filtersFromAVPArray = request.createFiltersFromAVPArray()
        val expiredCountQuery = "$EXPIRED_SESSION_COUNT $expiredSessionFilter $filtersFromAVPArray"
        pcrfMysqlClient.rxQuery(expiredCountQuery)
            .subscribeOn(RxHelper.blockingScheduler(vertx))
            .observeOn(RxHelper.blockingScheduler(vertx))
            .subscribe({ rs: ResultSet ->
                rs.results.takeIf { !it.isNullOrEmpty() }?.let { results ->
                    val resultArray = results[0] as JsonArray
                    val count = resultArray.getLong(0)
                    logger.debug("'{}' query {}, result {}", "expired", expiredCountQuery, count)
                    promise.complete("expired" to count)
                } ?: promise.fail("Failed to get count of EXPIRED sessions. Empty results")
            }, { promise.fail(it) })
        return promise.future()
    }


    /**
     * Builds an AND clause that holds when either branch holds. The first branch needs
     * session_timeout and auth_date set, and compares auth_date with now minus a span computed
     * from session_timeout and additionalTime. The second needs non-zero acctinterval and
     * last_activity, and compares last_activity with now minus a span computed from acctinterval
     * and intervalNumber. Both arguments are written straight into the SQL text.
     */
    fun getExpiredSessionFilter(additionalTime: Int, intervalNumber: Int): String {
        return """
            AND ((session_timeout IS NOT NULL AND auth_date IS NOT NULL AND auth_date < timestamp(DATE_SUB(now(), interval (session_timeout * 1000 - $additionalTime) second)))
            OR (acctinterval != 0 AND last_activity != 0 AND last_activity < timestamp(DATE_SUB(now(), interval (acctinterval * 1000 * $intervalNumber) second))))
        """.trimIndent()
    }

    /**
     * Only the type names tested here are served; any other name in the request is ignored.
     * Futures are added in this fixed order, not the request's: types ["opened","total_stored"]
     * yield total_stored first, then opened. A missing type or avpair array counts as empty.
     */
    private fun fillFutures(request: JsonObject): ArrayList<Future<*>> {
        val list = ArrayList<Future<*>>()
        val types = request.getJsonArray(JsonMsgLabel.type.name) ?: JsonArray()
        val avpairs = request.getJsonArray(JsonMsgLabel.avpair.name) ?: JsonArray()
        if (types.contains("total_stored"))
            list.add(totalFuture(avpairs))
        if (types.contains("expired"))
            list.add(expiredFuture(avpairs))
        if (types.contains("closed_await_delete"))
            list.add(closeFuture(avpairs))
        if (types.contains("rejected"))
            list.add(rejectFuture(avpairs))
        if (types.contains("accepted"))
            list.add(acceptFuture(avpairs))
        if (types.contains("active"))
            list.add(activeFuture(avpairs))
        if (types.contains("opened"))
            list.add(openFuture(avpairs))
        return list
    }

    /**
     * A missing data object counts as an empty request. It yields no futures, and Future.all over
     * none succeeds, so the reply is a success with an empty data array.
     */
    private fun processGetUserSessionStat(message: Message<JsonObject>) {
        val request = message.body()?.getJsonObject(JsonMsgLabel.data.name) ?: JsonObject()
        val futures = fillFutures(request)
        // Future.all fails as soon as any count fails, and the whole request then fails with
        // errorWhileGetSessionStat carrying that cause's message. On success, each future's (name,
        // count) pair becomes one {pname, pvalue} object, in the futures' order.
        Future.all(futures).onComplete { event ->
            if (event.succeeded()) {
                val result = JsonArray()
                for (future in futures) {
                    val nameAndCount = future.result() as Pair<*, *>
                    result.add(
                        JsonObject()
                            .put(JsonMsgLabel.pname.name, nameAndCount.first)
                            .put(JsonMsgLabel.pvalue.name, nameAndCount.second)
                    )
                }
                val reply = JsonObject()
                appendStatus(reply, PcrfErrorCode.success)
                reply.put(JsonMsgLabel.data.name, result)
                message.reply(reply)
            } else {
                val reply = JsonObject()
                appendStatus(
                    reply, PcrfErrorCode.errorWhileGetSessionStat, event.cause().message
                )
                logger.error(reply.encodePrettily(), event.cause())
                message.fail(PcrfErrorCode.errorWhileGetSessionStat.code, reply.encode())
            }
        }
    }

    /**
     * Turns the avpair array into an AND clause placed after a WHERE condition. Only JSON objects
     * whose pname is in PARS_GET_SESSION_STAT count, each becoming column='value' with the value
     * escaped. For the three domain columns, a value starting with '.' also matches through a
     * LIKE. Example: [{pname:"user_name",pvalue:"bob"},{pname:"mac",pvalue:"aa"}] gives "AND
     * user_name='bob' AND mac='aa'". An empty array, or one with no usable entry, gives an empty
     * string, and the query runs unfiltered.
     */
    private fun JsonArray.createFiltersFromAVPArray(): String {
        val filters = ""
        if (this.isEmpty) {
            return filters
        }
        // The joiner is created on the first matching entry only, so no bare "AND " is emitted
        // when nothing matches.
        val filtersJoiner = this.fold(null as StringJoiner?) { acc, obj ->
            if (obj is JsonObject) {
                val par = obj.getString(JsonMsgLabel.pname.name)
                if (PARS_GET_SESSION_STAT.contains(par)) {
                    return@fold (acc ?: StringJoiner(" AND ", "AND ", filters))
                        .apply {
                            // Cannot throw here, since PARS_GET_SESSION_STAT holds only
                            // JsonMsgLabel names.
                            val paramLabel = JsonMsgLabel.valueOf(par)
                            when (paramLabel) {
                                JsonMsgLabel.ap_domain,
                                JsonMsgLabel.user_domain,
                                JsonMsgLabel.tariff_domain -> {
                                    val value = obj.getString(JsonMsgLabel.pvalue.name)
                                    if (value.startsWith(".")) {
                                        add("(${paramLabel.name}='${escapeSqlValue(value)}' OR ${paramLabel.name} LIKE '%.${escapeSqlValue(value)}')")
                                    } else {
                                        add("${paramLabel.name}='${escapeSqlValue(value)}'")
                                    }
                                }
                                else -> {
                                    add("${paramLabel.name}='${escapeSqlValue(obj.getValue(JsonMsgLabel.pvalue.name))}'")
                                }
                            }
                        }
                }
            }
            acc
        }
        return filtersJoiner?.toString() ?: filters
    }

    // Escapes a value for use inside a single-quoted SQL string literal
    private fun escapeSqlValue(value: Any?): String =
        value.toString().replace("\\", "\\\\").replace("'", "''")

    /**
     * Prefixes of the count queries. Each ends inside its WHERE condition, so the AND clauses from
     * getExpiredSessionFilter and createFiltersFromAVPArray can follow it directly.
     */
    private companion object RequestsWhere {

        @Language("SQL")
        @Deprecated("Deprecated")
        private val OPEN_SESSION_COUNT =
            "SELECT COUNT(id) FROM sessions WHERE (auth_status IS NULL OR auth_status=${SessionAuthState.NONE.number})"

        @Language("SQL")
        @Deprecated("Deprecated")
        private val ACCEPTED_SESSION_COUNT =
            "SELECT COUNT(id) FROM sessions WHERE auth_status=${SessionAuthState.ACCEPTED.number}"

        @Language("SQL")
        @Deprecated("Deprecated")
        private val REJECTED_SESSION_COUNT =
            "SELECT COUNT(id) FROM sessions WHERE auth_status=${SessionAuthState.REJECTED.number}"

        @Language("SQL")
        @Deprecated("Deprecated")
        private val CLOSE_SESSION_COUNT = "SELECT COUNT(id) FROM sessions WHERE stop_date IS NOT NULL"

        @Language("SQL")
        @Deprecated("Deprecated")
        private val TOTAL_SESSION_COUNT = "SELECT COUNT(id) FROM sessions WHERE 1=1"

        @Language("SQL")
        @Deprecated("Deprecated")
        private val ACTIVE_SESSION_COUNT = "SELECT COUNT(id) FROM sessions " +
                "WHERE auth_status=${SessionAuthState.ACCEPTED.number} AND stop_date IS NULL"

        @Language("SQL")
        @Deprecated("Deprecated")
        private val EXPIRED_SESSION_COUNT = "SELECT COUNT(id) FROM sessions " +
                "WHERE auth_status=${SessionAuthState.ACCEPTED.number} AND acct_status != 3"

        @Deprecated("Deprecated")
        private val LOG_TEMPLATE = "'{}' query {}, result {}"
    }
}

/**
 * The avpair names createFiltersFromAVPArray accepts; each is also written verbatim as a column
 * name of the sessions table.
 */
internal val PARS_GET_SESSION_STAT: Array<String> = arrayOf(
        JsonMsgLabel.ap_domain.name,
        JsonMsgLabel.ap_id.name,
        JsonMsgLabel.ssid_name.name,
        JsonMsgLabel.user_name.name,
        JsonMsgLabel.user_domain.name,
        JsonMsgLabel.nas_ip.name,
        JsonMsgLabel.mac.name,
        JsonMsgLabel.tariff.name,
        JsonMsgLabel.tariff_domain.name)
