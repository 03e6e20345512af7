/*
 * Answers event-bus requests that ask whether a user may open another session under a
 * simultaneous-use limit. A request with user_name and user_domain is validated, then the limit is
 * read from the user's radcheck attribute in the radius database, falling back to the user's
 * radusergroup group and that group's tariff in a shared Hazelcast map. When a limit of at least 1
 * is found, open accepted sessions are counted in the pcrf database, leaving out the caller's MAC
 * when one is given, and the reply carries either success or limitOfConnectionsForUser. start must
 * run first, because it sets up the consumer, both JDBC clients and the tariff map.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import com.hazelcast.core.Hazelcast
import com.hazelcast.map.IMap
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.core.RxHelper
import io.vertx.reactivex.core.eventbus.Message
import io.vertx.reactivex.ext.jdbc.JDBCClient
import io.vertx.reactivex.ext.sql.SQLConnection
import java.util.function.BiConsumer
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.mysql.TariffValue
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.hazelcast.radius.SessionAuthState
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.common.utils.SqlTools
import org.cyberix.softwlc.pcrf.vertx.metrics.CheckUserLimitationMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.util.TimerSampleTime
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils
import org.intellij.lang.annotations.Language

/**
 * The metrics object supplies a timer for each of the three database lookups (user attribute,
 * group and session count), recorded when each query returns a result.
 */
class CheckUserLimitationVerticle(
    val metrics: CheckUserLimitationMetrics
) : AbstractVerticle() {

    companion object REQUESTS {
        /**
         * Takes user name, domain and attribute name in that order. The stored domain is compared
         * with the reversed input domain, and only the first matching row is read.
         */
        @Language("SQL")
        private val USER_ATTR = "select value from radcheck where" +
                " username=?" +
                " and domain=REVERSE(?)" +
                " and attribute=?" +
                " limit 1"

        /**
         * Uses the same reversed-domain match as USER_ATTR, and only the first group is used even
         * if the user has several.
         */
        @Language("SQL")
        private val USER_GROUP = "select groupname from radusergroup" +
                " where username=?" +
                " and userdomain=REVERSE(?)" +
                " limit 1"
        /**
         * Counts sessions with ACCEPTED auth status and no stop date, that is, sessions still
         * open. Here the domain is compared as given, not reversed.
         */
        @Language("SQL")
        private val COUNT_ACCEPTED_SESSIONS = "SELECT count(id) FROM sessions" +
                " WHERE user_name=?" +
                " AND user_domain=?" +
                " AND auth_status=${SessionAuthState.ACCEPTED.number}" +
                " AND stop_date IS NULL"

        /**
         * Adds a third placeholder so that open sessions from the caller's own MAC are not counted
         * against the limit.
         */
        @Language("SQL")
        private val COUNT_ACCEPTED_SESSIONS_MAC_NOT_EQUALS = "$COUNT_ACCEPTED_SESSIONS AND mac !=? "

    }

    private lateinit var logger: Logger

    private lateinit var radiusMysqlClient: JDBCClient

    private lateinit var pcrfMysqlClient: JDBCClient

    /**
     * Both keys must hold non-null strings. callingstationid is optional and only shapes the
     * session count.
     */
    private val mandatoryParams = setOf(JsonMsgLabel.user_domain.name, JsonMsgLabel.user_name.name)

    /**
     * Keyed by the group name from radusergroup. Its TariffValue.simuse is the group-level limit.
     */
    private lateinit var mysqlTariffMap: IMap<String, TariffValue>

    override fun start(startPromise: Promise<Void>?) {

        logger = LogManager.getLogger(CheckUserLimitationVerticle::class.java)
        // Uses the first Hazelcast instance already running in this JVM. If none exists, next()
        // throws NoSuchElementException and start fails.
        val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()

        // startPromise completes only after the consumer registration has finished, or fails with
        // the registration error.
        vertx.eventBus()
            .consumer<JsonObject>("check.user.limitation.verticle") { checkSimultaneous(it) }
            .rxCompletionHandler()
            .subscribe({
                logger.error("Started. Version: {${this.javaClass.`package`.implementationVersion}}")
                startPromise?.complete()
            }, {
                startPromise?.fail(it)
            })

        // Each client reads its own config section and falls back to the given default when the
        // key is absent.
        radiusMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT), "radius")
        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf")
        mysqlTariffMap = hazelcast.getMap("mysqlTariff")
    }

    /**
     * Replies with a failure for the first missing parameter only and returns false, so callers
     * must not send a second reply.
     */
    private fun validation(message: Message<JsonObject>): Boolean {
        val request = message.body()

        mandatoryParams.forEach { p ->
            request.getString(p) ?: let {
                PcrfJsonTools.replyRxFail(
                    PcrfErrorCode.mandatoryParamNotFound,
                    message,
                    errorMsgParams = *arrayOf(p),
                    logger = logger
                )
                // Because forEach is inline, this returns from validation itself, not just from
                // the lambda.
                return false
            }
        }

        return true
    }

    private fun checkSimultaneous(message: Message<JsonObject>) {
        val request = message.body()
        logger.debug("Start to check Sim-Use: $request")
        // When validation fails, the reply has already been sent, so nothing else happens for this
        // message.
        if (validation(message)) {
            this.searchInDb(message)
        }
    }

    private fun searchInDb(message: Message<JsonObject>) {
        val request = message.body()

        val userName = request.getString(JsonMsgLabel.user_name.name)
        val userDomain = request.getString(JsonMsgLabel.user_domain.name)

        // A failure to get a radius connection is answered as mysqlStorageError tagged "radius",
        // and no lookup runs.
        radiusMysqlClient.rxGetConnection().subscribeOn(RxHelper.blockingScheduler(vertx)).observeOn(RxHelper.blockingScheduler(vertx)).subscribe({ conn ->
            val userPar = JsonArray()
                .add(userName)
                .add(userDomain)
                .add("Simultaneous-Use")
            val groupPar = JsonArray()
                .add(userName)
                .add(userDomain)

            // Any failure of the attribute lookup leads to the group lookup: a missing row, a
            // non-numeric value or a query error all count.
            this.getSimUserFromUserAttr(conn, userPar).recover { _ ->
                //если не удалось получить лимит из таблицы radcheck, то идем в таблицу групп radusergroup
                this.getSimUseByUserGroup(conn, groupPar)
            }.onComplete { result ->
                try {
                    // A failed future yields a null result(), so when both lookups fail the user
                    // is allowed. For example, with no radcheck row and no group row, the reply is
                    // success.
                    if (result.result() != null) {
                        val lim: Long = result.result().toLong()
                        checkSimUse(message, lim)
                    } else
                        PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
                } finally {
                    // Closing in finally releases the radius connection even if checkSimUse
                    // throws. The session count uses a separate pcrf connection, so it is
                    // unaffected.
                    SqlTools.closeRx(conn, logger)
                }
            }
        }, { error ->
            PcrfJsonTools.replyRxFail(
                PcrfErrorCode.mysqlStorageError,
                message,
                error,
                logger,
                "radius",
                error?.message ?: "UNKNOWN"
            )
        })
    }

    /**
     * Reads the Simultaneous-Use attribute and parses it with Integer.parseInt, so "3" gives 3
     * while "3.0" or " 3" fail. The failure texts are only logged or dropped by recover.
     */
    private fun getSimUserFromUserAttr(conn: SQLConnection, userPar: JsonArray): Future<Int> {
        val promise = Promise.promise<Int>()
        val startTime = TimerSampleTime()

        logger.debug("Request $USER_ATTR with params $userPar")
        conn.rxQueryWithParams(USER_ATTR, userPar).subscribeOn(RxHelper.blockingScheduler(vertx)).observeOn(RxHelper.blockingScheduler(vertx)).subscribe(
            { userRes ->
                startTime.record(this.metrics.simUseMysqlUser())
                // A null or empty result set means the user has no personal limit.
                if (userRes.results.isNullOrEmpty()) {
                    promise.fail("user profile has no sim-use limit")
                } else {
                    // Takes the first column of the first row, which is the value column.
                    val value = userRes.results[0].getString(0)
                    try {
                        promise.complete(Integer.parseInt(value))
                    } catch (ne: NumberFormatException) {
                        logger.warn("Invalid format: $userPar value: $value", ne)
                        promise.fail("invalid user profile sim-use limit")
                    }
                }
            },

            { error ->
                logger.error(
                    PcrfErrorCode.mysqlStorageError.getMsg(
                        errorMsgParams = *arrayOf(
                            "radius",
                            error?.message ?: "UNKNOWN"
                        )
                    ), error
                )
                promise.fail("error check sim-use limit user profile")
            })

        return promise.future()
    }

    private fun getSimUseByUserGroup(
        conn: SQLConnection,
        groupPar: JsonArray
    ): Future<Int> {
        val promise = Promise.promise<Int>()
        val groupTime = TimerSampleTime()

        logger.debug("Request $USER_GROUP with params $groupPar")
        // Unlike the attribute lookup, this query is not moved to the blocking scheduler.
        conn.rxQueryWithParams(USER_GROUP, groupPar).subscribe({ groupRes ->
            groupTime.record(this.metrics.simUseMysqlGroup())
            if (groupRes.results.isNullOrEmpty()) {
                promise.fail("no tariff sim-use limit")
            } else {
                val group = groupRes.results[0].getString(0)
                // The promise is settled later in tariffCallback, after the asynchronous map read
                // finishes.
                mysqlTariffMap.getAsync(group).whenCompleteAsync(this.tariffCallback(promise))
            }
        }, { error ->
            logger.error(
                PcrfErrorCode.mysqlStorageError.getMsg(
                    errorMsgParams = *arrayOf(
                        "radius",
                        error?.message ?: "UNKNOWN"
                    )
                ), error
            )
            promise.fail("error check tariff sim-use limit")
        })

        return promise.future()
    }

    private fun tariffCallback(
        promise: Promise<Int>
    ): BiConsumer<TariffValue, Throwable> {
        // A missing map key gives a null response and fails with "tariff code not found". A read
        // error is logged and fails the promise. Otherwise the tariff's simuse is the limit.
        return BiConsumer { response: TariffValue?, t: Throwable? ->
            if (t == null) {
                if (response != null) {
                    promise.complete(response.simuse)
                } else {
                    promise.fail("tariff code not found")
                }
            } else {
                logger.error("error while get tariff", t)
                promise.fail("error while get tariff")
            }
        }
    }

    private fun checkSimUse(message: Message<JsonObject>, sim: Long) {
        // A limit of 0 or below means no restriction. For example, a limit of 0 replies success
        // without counting sessions.
        if (sim < 1) {
            logger.debug("Sim-Use value < 1: $sim")
            PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
        } else {
            val request = message.body()

            val userName = request.getString(JsonMsgLabel.user_name.name)
            val userDomain = request.getString(JsonMsgLabel.user_domain.name)
            val callingStationId = request.getString(JsonMsgLabel.callingstationid.name)
            // When this yields null, no MAC filter is added and every open session counts.
            val macFrm = MacUtils.dbFormatMac(callingStationId)


            // Only carries parameters to countSessionFromDb, which reads them back by the same
            // labels.
            val query = JsonObject()
                .put(JsonMsgLabel.user_name.name, userName)
                .put(JsonMsgLabel.user_domain.name, userDomain)

            if (macFrm != null) {
                query.put(JsonMsgLabel.mac.name, macFrm)
            }

            logger.debug("Request to ${PcrfDatabase.sessions.name}: $query")

            countSessionFromDb(message, query, sim)
        }
    }


    /**
     * Counts open accepted sessions and compares the count with sim, replying success below the
     * limit and limitOfConnectionsForUser at or above it.
     */
    private fun countSessionFromDb(message: Message<JsonObject>, request: JsonObject, sim: Long) {
        val time = TimerSampleTime()

        val userName = request.getString(JsonMsgLabel.user_name.name)
        val userDomain = request.getString(JsonMsgLabel.user_domain.name)

        val sqlParams = JsonArray()
            .add(userName)
            .add(userDomain)

        var countQuery = COUNT_ACCEPTED_SESSIONS

        // The MAC is added after name and domain, matching the placeholder order of the NOT EQUALS
        // query.
        request.getString(JsonMsgLabel.mac.name)?.let { mac ->
            countQuery = COUNT_ACCEPTED_SESSIONS_MAC_NOT_EQUALS
            sqlParams.add(mac)
        }

        // The pcrf connection is closed once the query terminates. toSingle turns an empty result
        // into an empty array, which is read as a count of 0.
        pcrfMysqlClient
            .rxGetConnection()
            .subscribeOn(RxHelper.blockingScheduler(vertx))
            .observeOn(RxHelper.blockingScheduler(vertx))
            .flatMap { conn ->
                conn
                    .rxQuerySingleWithParams(countQuery, sqlParams)
                    .doAfterTerminate { conn.close() }
                    .toSingle(JsonArray())
            }
            .observeOn(RxHelper.blockingScheduler(vertx))
            .subscribe(
                { rs ->
                    time.record(this.metrics.simUseMysqlSessionCount())
                    // Stays 0 when no row comes back, so such a user is always allowed.
                    var count = 0L

                    if (rs != null && !rs.isEmpty) {
                        count = rs.getLong(0)
                    }

                    // For example, with sim 2, a count of 1 replies success, while a count of 2 or
                    // more replies limitOfConnectionsForUser.
                    if (count < sim) {
                        logger.debug("Limit of connections for $userName@$userDomain ${count} < ${sim}")
                        PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
                    } else {
                        logger.debug(
                            PcrfErrorCode.limitOfConnectionsForUser.getMsg(
                                errorMsgParams = *arrayOf(
                                    userName,
                                    userDomain,
                                    sim
                                )
                            )
                        )
                        // A rejection is sent as an ok reply carrying the limit code, while
                        // storage errors go through replyRxFail.
                        PcrfJsonTools.replyRxOk(
                            message,
                            PcrfErrorCode.limitOfConnectionsForUser,
                            errorMsgParams = *arrayOf(
                                userName,
                                userDomain,
                                sim
                            )
                        )
                    }
                },
                { error ->
                    PcrfJsonTools.replyRxFail(
                        PcrfErrorCode.mysqlStorageError,
                        message,
                        error,
                        logger,
                        errorMsgParams = *arrayOf("cyberix_pcrf.session", error.message)
                    )
                })

    }
}
