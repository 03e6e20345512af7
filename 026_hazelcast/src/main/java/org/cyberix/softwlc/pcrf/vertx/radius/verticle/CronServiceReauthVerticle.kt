/*
 * Answers event-bus requests to reauthorize the services of one session identified by NAS IP, VRF
 * and session id. It looks the session up in a Hazelcast map, queries the services table for that
 * user's quota_cron times, sends a services-reauth CoA command to the BRAS CoA executor, and
 * replies once. The steps are chained as Vert.x futures, so the first step that fails skips the
 * rest and decides the reply. The fields are set in start, so start must finish before
 * processMessage is called.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import com.hazelcast.core.Hazelcast
import com.hazelcast.map.IMap
import io.reactivex.Observable
import io.reactivex.Single
import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.core.Promise
import io.vertx.core.eventbus.DeliveryOptions
import io.vertx.core.impl.NoStackTraceThrowable
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.core.eventbus.Message
import io.vertx.reactivex.ext.jdbc.JDBCClient
import java.time.LocalDateTime
import java.util.function.BiConsumer
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue

@Deprecated("Отключена и не используется")
class CronServiceReauthVerticle : AbstractVerticle() {
    private lateinit var logger: Logger
    private lateinit var userMap: IMap<SessionKey, UserSessionValue>
    private lateinit var coaDeliveryOptions: DeliveryOptions
    private lateinit var pcrfMysqlClient: JDBCClient

    override fun start(startPromise: Promise<Void>) {
        logger = LogManager.getLogger(CronServiceReauthVerticle::class.java)
        // Uses whichever Hazelcast instance the JVM already runs; iterator().next() throws if none
        // has been started, and start then fails.
        val hazelcastInstance = Hazelcast.getAllHazelcastInstances().iterator().next()
        userMap = hazelcastInstance.getMap(PcrfDatabase.sessions.name)
        val pcrfDb =  config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT)
        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, pcrfDb, "sql.pcrf")
        coaDeliveryOptions = PcrfConst.coaDeliveryOptions((config()))
        // The start promise is settled only in the completion handler, so deployment completes
        // once the consumer registration is done, or fails with its cause.
        vertx.eventBus().consumer("cron.service.reauth.verticle") { m: Message<JsonObject> ->
            processMessage(m)
        }.completionHandler { r ->
            if (r.succeeded()) {
                startPromise.complete()
                logger.error("Started. Version: ${CronServiceReauthVerticle::class.java.`package`.implementationVersion}")
            } else {
                startPromise.fail(r.cause())
                logger.error("Failed to deploy CronServiceReauthVerticle")
            }
        }
    }

    /**
     * Each path sends exactly one reply. A null body gives incompletePacket. nas_ip is checked
     * before session, so when both are missing the error names nas_ip.
     */
    fun processMessage(message: Message<JsonObject>) {
        val body = message.body()
        if (body != null) {
            val nasIp = body.getString(JsonMsgLabel.nas_ip.name)
            // When vrf is absent it defaults to "1", so it never blocks the request.
            val vrf = body.getString(JsonMsgLabel.vrf.name, "1")
            val session = body.getString(JsonMsgLabel.session.name)
            when {
                nasIp.isNullOrEmpty() ->
                    PcrfJsonTools.replyRxFail(
                        PcrfErrorCode.mandatoryParamNotFound, message,null, logger, JsonMsgLabel.nas_ip.name)
                session.isNullOrEmpty() ->
                    PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null,logger, JsonMsgLabel.session.name)
                else -> {
                    val key = SessionKey(nasIp, vrf, session)
                    // Each compose runs only if the previous future succeeded. A failure from the
                    // lookup, the cron check or the CoA request goes straight to resultHandler.
                    getUserFromMap(key)
                        .compose { v -> checkUser(key, v) }
                        .compose { _ -> sendReauthToBrasCoaExecutor(key) }
                        .onComplete(resultHandler(message, key))
                }
            }
            return
        }
        PcrfJsonTools.replyRxFail(PcrfErrorCode.incompletePacket, message, null, logger, "body")
    }

    /**
     * Wraps Hazelcast's asynchronous get in a Vert.x promise so it can join the compose chain.
     */
    private fun getUserFromMap(key: SessionKey): Future<UserSessionValue> {
        val p = Promise.promise<UserSessionValue>()
        userMap.getAsync(key).whenCompleteAsync(getUserNameAndDomain(p))
        return p.future()
    }

    private fun getUserNameAndDomain(p: Promise<UserSessionValue>): BiConsumer<UserSessionValue?, Throwable?> =
        BiConsumer { u, t ->
            if (t == null) {
                if (u != null) {
                    p.complete(u)
                    logger.debug("Found : $u")
                } else {
                    // Promise.fail(String) yields a NoStackTraceThrowable, which resultHandler
                    // answers as a normal "not reauthorized" reply rather than an error.
                    p.fail("UserSessionValue not found")
                }
            } else {
                logger.debug("Can't get user from map")
                p.fail(t)
            }
        }

    // The user counts as cron if any of its quota_cron times is now or later
    private fun checkUser(key: SessionKey, usv: UserSessionValue): Future<Void> {
        val p = Promise.promise<Void>()
        val name = usv.name
        val domain = usv.domain
        val sqlParams = JsonArray().add(name).add(domain)
        // Parameters bind in the order name, domain, matching the placeholders. Empty result sets
        // are filtered out and switchIfEmpty supplies false, so a user with no rows counts as not
        // cron. Otherwise each row's first column is parsed and compared with now, and reduce ORs
        // the flags. Example: rows one hour ago and one hour ahead give false then true, which
        // reduces to true.
        pcrfMysqlClient.rxQueryWithParams(SELECT_CRON_QUOTA, sqlParams).toObservable()
            .filter { it.results != null && it.results.isNotEmpty() }
            .flatMap { Observable.fromIterable(it.results) }
            .flatMapSingle {
                val now = LocalDateTime.now()
                // A value that LocalDateTime.parse cannot read raises an error that reaches the
                // error callback. That throwable is not a NoStackTraceThrowable, so the caller
                // gets a failure reply.
                val offsetParsedTime = LocalDateTime.parse(it.getString(0))
                logger.debug("Cron time: $offsetParsedTime")
                Single.just(
                    offsetParsedTime.isAfter(now) || offsetParsedTime.isEqual(now)
                ) }
            .switchIfEmpty(Observable.just(false))
            .reduce(false) { t1, t2 -> t1 || t2 }
            .subscribe(
                { r ->
                    if (r) {
                        logger.debug("User with key $key and value $usv is Cron")
                        p.complete()
                    } else {
                        logger.debug("User with $key and value $usv is NOT Cron")
                        // A string failure, so the caller gets an OK-style reply with
                        // subscriberServicesNotReauth.
                        p.fail("User is not cron")
                    }
                },
                { t ->
                    logger.warn("Error accessing DB when check user for Cron")
                    p.fail(t)
                })
        return p.future()
    }

    /**
     * The executor's reply body is ignored. Any reply completes with the key. A failure reply, or
     * no reply within the limit set in coaDeliveryOptions, fails the future.
     */
    private fun sendReauthToBrasCoaExecutor(key: SessionKey): Future<SessionKey> {
        val p = Promise.promise<SessionKey>()
        val vrf = key.vrf
        val nasIp = key.brasIp
        val session = key.sessionId
        val bus = vertx.eventBus()
        val request = JsonObject().apply {
            put(JsonMsgLabel.command.name, PcrfCommand.sendBrasCoa.name)
            put(JsonMsgLabel.subCommand.name, CoaCmd.servicesReauth.name)
            put(JsonMsgLabel.nas_ip.name, nasIp)
            put(JsonMsgLabel.session.name, session)
            put(JsonMsgLabel.vrf.name, vrf)
        }
        bus.rxRequest<JsonObject>("bras.coa.executor.verticle", request, coaDeliveryOptions)
            .subscribe(
                { p.complete(key) },
                { p.fail(it) }
            )
        return p.future()
    }

    /**
     * There are three outcomes. Success replies subscriberServicesReauth. Expected rejections,
     * meaning a NoStackTraceThrowable such as a missing session or a non-cron user, reply OK with
     * subscriberServicesNotReauth. Any other cause sends a failure reply carrying the throwable.
     */
    private fun resultHandler(message: Message<JsonObject>, key: SessionKey)
            : Handler<AsyncResult<SessionKey>> = Handler {
        val session = key.sessionId
        val vrf = key.vrf
        val nasIp = key.brasIp
        if (it.succeeded()) {
            PcrfJsonTools.replyRxOk(message, PcrfErrorCode.subscriberServicesReauth, session, vrf, nasIp)
        } else {
            val res = it.cause()
            if (res is NoStackTraceThrowable) {
                PcrfJsonTools.replyRxOk(message, PcrfErrorCode.subscriberServicesNotReauth, session, vrf, nasIp)
            } else {
                PcrfJsonTools.replyRxFail(PcrfErrorCode.subscriberServicesNotReauth, message, res, logger, session, vrf, nasIp)
                // The error is logged after the reply, with the request message and its cause.
                logger.error(message, res)
            }
        }
    }

    companion object {
        /**
         * Only rows with a non-null quota_cron are returned, so every row read in checkUser has a
         * value to parse.
         */
        const val SELECT_CRON_QUOTA = "SELECT quota_cron FROM services " +
                "WHERE user_name=? AND user_domain=? AND quota_cron IS NOT NULL"
    }
}
