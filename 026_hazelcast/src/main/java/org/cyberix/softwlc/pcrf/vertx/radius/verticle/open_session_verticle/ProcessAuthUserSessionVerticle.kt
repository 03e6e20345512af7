/*
 * Handles authentication events that arrive on the event bus. Each request is validated, the
 * user's tariff is fetched from MySQL, and any stored session is read from a Hazelcast map. The
 * request and tariff data are merged into one session value before a reply goes back to the
 * sender. Control passes from execute through the tariff callback into handlerFutureUser, which
 * chains the map read and the subnet lookup. For accepted logins it then calls statusAccepted,
 * which runs the cache lookups and the final map write. start assigns the inherited maps and
 * clients, so it must run before any message is handled.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import com.hazelcast.core.Hazelcast
import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.eventbus.Message
import java.time.LocalDateTime
import java.util.function.BiConsumer
import org.apache.logging.log4j.LogManager
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.hazelcast.radius.SessionAuthState
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.vertx.metrics.MySqlTariffStorageMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.ProcessAuthUserSessionMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.util.TimerSampleTime
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils

/**
 * metrics receives a timing for each processing stage, while mysqlStorageMetrics is only handed to
 * the tariff storage.
 */
class ProcessAuthUserSessionVerticle(val metrics: ProcessAuthUserSessionMetrics, private val mysqlStorageMetrics: MySqlTariffStorageMetrics) : ProcessUserVerticle() {

    /**
     * Assigned in start; reading it before start has run throws, because it is lateinit.
     */
    private lateinit var tariffStorage: TariffStorageVersion2

    override fun start() {
        logger = LogManager.getLogger(ProcessAuthUserSessionVerticle::class.java)
        val radiusConfig = config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT)
        radiusMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, radiusConfig, "radius")
        val pcrfConfig = config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT)
        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, pcrfConfig, "sql.pcrf")
        tariffStorage = MySqlTariffStorageVersion2(radiusMysqlClient, logger, mysqlStorageMetrics)
        // Uses the first Hazelcast instance running in this JVM; if none exists, next() throws
        // NoSuchElementException and start fails.
        val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()!!
        userMap = hazelcast.getMap(PcrfDatabase.sessions.name)
        subnetMap = hazelcast.getMap(PcrfDatabase.subnets.name)
        mysqlSsidMap = hazelcast.getMap("mysqlSsid")
        mysqlTariffMap = hazelcast.getMap("mysqlTariff")
        mysqlNasMap = hazelcast.getMap("mysqlNas")
        val configs = config().getJsonObject("session.storage", PcrfConst.SESSION_STORAGE_DEFAULT)
        defaultIntervalS = configs.getInteger("default.interval.s", PcrfConst.DEFAULT_INTERVAL_S_DEFAULT).toInt()
        // Both interval settings come from the session.storage section, and intervalNumberExpired
        // falls back to 3 when the key is absent.
        intervalNumberExpired = configs.getInteger("interval.number.expired", 3).toInt()
        // The consumer is registered last, so every field above is already set when the first
        // message reaches execute.
        vertx.eventBus().consumer<JsonObject>("process.auth.user.session.verticle") { execute(it) }
        // Logged at error level, so the startup line still shows when lower levels are filtered
        // out.
        logger.error("Started. Version: {${javaClass.getPackage().implementationVersion}}")
    }

    fun execute(message: Message<JsonObject>) {
        val json = message.body()
        logger.debug("Process authUserSession: $json")
        // A request that fails validation gets an incompletePacket reply naming the expected
        // fields and touches no storage.
        if (PcrfJsonTools.validateForActiveUserName(json)) {
            val processAuthUserSchema = ProcessAuthUserSchema.create(json)

            val tariffTime = TimerSampleTime()
            // The callback runs whether or not the lookup succeeded; tr is passed along unchanged
            // and applied only when it holds a result.
            tariffStorage.getTariff(processAuthUserSchema.userName, processAuthUserSchema.userDomain) { tr ->
                tariffTime.record(metrics.authUserTariff())
                val key = processAuthUserSchema.sessionKey
                val promiseUser = Promise.promise<UserSessionValue>()
                // A failed map read fails the promise, so it is not handled like a missing
                // session.
                userMap.getAsync(key).whenCompleteAsync(getUserCallback(promiseUser))
                // handlerFutureUser only attaches handlers to the promise, so it works the same
                // whether the map read finishes before or after this call.
                handlerFutureUser(processAuthUserSchema, promiseUser, tr, message, json)
            }
        } else {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.incompletePacket, message, null, logger, "auth_status, nas_ip, session or vrf")
        }
    }

    private fun handlerFutureUser(processAuthUserSchema: ProcessAuthUserSchema, promiseUser: Promise<UserSessionValue>, tr: AsyncResult<JsonObject>, message: Message<JsonObject>, json: JsonObject) {
        val userGetTime = TimerSampleTime()
        // usv starts as the value built from the request and is swapped for the stored session
        // when the map has one. A missing key yields null, which keeps the request-built value.
        var usv = processAuthUserSchema.userSessionValue
        val futureUserSession = Promise.promise<Void>()
        // The failure branch logs and replies with a failure; only the success branch completes
        // futureUserSession.
        promiseUser.future().onComplete({ userValue ->
            userGetTime.record(metrics.userMapGet())
            userValue?.let { usv = it }
            tariffSucceed(usv, tr)
            logger.debug("Get authUserSession: $usv")
            futureUserSession.complete()
        }, {
            logger.error("can't get user from map ${processAuthUserSchema.sessionKey}")
            PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileProcessAuth, message, it, logger, "get user from map ${processAuthUserSchema.sessionKey}")
        })
        // Runs only after the success branch above, so a failed map read never reaches this point
        // and only one reply is sent.
        futureUserSession.future().onComplete {
            usv.authStatus = processAuthUserSchema.status
            usv.authDate = processAuthUserSchema.time
            lookupApDomainAndSsidInSubnet(processAuthUserSchema.subnetKey, usv).onComplete {
                // Accepted logins go through statusAccepted, which sends its own reply once the
                // map write finishes; every other status gets an immediate success reply.
                if (processAuthUserSchema.status == SessionAuthState.ACCEPTED.getNumber()) {
                    statusAccepted(message, json, usv, processAuthUserSchema.time)
                } else {
                    PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
                }
                val macTime = TimerSampleTime()
                // The outcome of the MAC update only feeds metrics and logs, and the reply to the
                // sender never waits for it.
                updateMacLastActivity(processAuthUserSchema.time, processAuthUserSchema.callingStationId,
                    processAuthUserSchema.userDomain).onComplete { macResult ->
                        if (macResult.succeeded()) {
                            macTime.record(metrics.authUserMacUpdate())
                        } else {
                            logger.error("""Can't update mac last activity for ${processAuthUserSchema.sessionKey}; details: time: ${processAuthUserSchema.time},
                            callingStationId: ${processAuthUserSchema.callingStationId},
                        user_domain: ${processAuthUserSchema.userDomain}""".trimIndent())
                        }
                }
            }
        }
    }

    private fun tariffSucceed(usv: UserSessionValue, tr: AsyncResult<JsonObject>) {
        // A failed lookup or a null result leaves the session's tariff fields exactly as they
        // were.
        if (tr.succeeded() && tr.result() != null) {
            val tariffJson = tr.result()
            usv.tariff = tariffJson.getString(JsonMsgLabel.tariff.name)
            usv.tariffDomain = tariffJson.getString(JsonMsgLabel.tariff_domain.name)
            // The null-safe lets keep any existing timeouts and interval when the tariff JSON
            // lacks those keys.
            tariffJson.getLong(JsonMsgLabel.session_timeout.name)?.let { usv.sessionTimeout = it }
            tariffJson.getLong(JsonMsgLabel.idle_timeout.name)?.let { usv.idleTimeout = it }
            tariffJson.getInteger(JsonMsgLabel.acctinterval.name)?.let { usv.acctinterval = it }
        }
    }

    private fun statusAccepted(message: Message<JsonObject>, json: JsonObject, usv: UserSessionValue, time: LocalDateTime) {
        val nasIp = json.getString(JsonMsgLabel.nas_ip.name)
        val userDomain = json.getString(JsonMsgLabel.user_domain.name)
        // The vrf part of the key defaults to "1" when the request omits it.
        val key = SessionKey(nasIp, json.getString(JsonMsgLabel.vrf.name, "1"),
            json.getString(JsonMsgLabel.session.name))
        val frmMac = MacUtils.getValidMac(json)
        usv.name = json.getString(JsonMsgLabel.user_name.name)
        usv.domain = json.getString(JsonMsgLabel.user_domain.name)
        json.getString(JsonMsgLabel.calledstationid.name)?.let { usv.calledStationId = it }
        usv.lastActivity = time
        // only a positive session timeout from the request overrides the stored one
        json.getLong(JsonMsgLabel.session_timeout.name)?.let { usv.sessionTimeout =
            it.takeIf { it > 0 } ?: return@let }
        // Keeps an acctStatus carried over from the stored session and sets 1 only for a session
        // that has none.
        usv.acctStatus = usv.acctStatus ?: 1
        val futures = ArrayList<Future<*>>()
        // A request value for acctinterval wins. Without one, a cache lookup future is added, so
        // the map write below waits for it.
        json.getInteger(JsonMsgLabel.acctinterval.name)?.let {
            usv.acctinterval = it
        } ?: kotlin.run {
            logger.debug("Acct interval not present in the request. Looking up in caches $json")
            val intervalTime = TimerSampleTime()
            val lookUpAcctIntervalFuture = lookUpAcctInterval(json, userDomain, usv)
            futures.add(lookUpAcctIntervalFuture)
            lookUpAcctIntervalFuture.onComplete { intervalTime.record(metrics.authUserInterval()) }
        }
        // A MAC from the request fills the field only when the session has none yet, so a stored
        // MAC is never overwritten here.
        if (usv.mac == null) {
            frmMac?.let { usv.mac = it }
        }
        // A reused session keeps its original start; a new one starts at this authentication time.
        usv.startDate = usv.startDate ?: time
        val lookUpDomainFuture = lookupApDomainInNAS(nasIp, usv)
        futures.add(lookUpDomainFuture)
        // Both name and domain were just copied from the request, and the assertions throw if
        // either key is absent.
        futures.add(lookupAdvertising(usv.name!!, usv.domain!!, usv))
        usv.nasPortType = json.getString(JsonMsgLabel.nasporttype.name)
        usv.nasPortId = json.getString(JsonMsgLabel.nasportid.name)
        val userMapSet = TimerSampleTime()
        // Future.all fails as soon as any lookup fails. In that case the session is not written
        // and a failure reply is sent. When every lookup succeeds, the result of the write decides
        // the reply through processReply.
        Future.all(futures).onComplete {
            if(it.succeeded()) {
                logger.debug("Cache authUserSession $key: $usv")
                userMap.setAsync(key, usv)
                    .whenCompleteAsync(processReply(message, userMapSet, key))
            } else {
                logger.error("Can't process auth: $key")
                PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileProcessAuth, message, it.cause(), logger,"lookUp domain and acctinterval ${key}")
            }
        }
    }

    /**
     * Builds the callback for the map write; the write timer is recorded only when the write
     * succeeds, before the success reply.
     */
    private fun processReply(message: Message<JsonObject>, userMapSet: TimerSampleTime, key: SessionKey) : BiConsumer<Void?, Throwable?> {
        return BiConsumer<Void?, Throwable?> { _, t ->
            if (t == null) {
                userMapSet.record(metrics.userMapSet())
                logger.debug("Cache successfully $key")
                PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
            } else {
                logger.error("Can't process cache for $key")
                PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileProcessAuth, message, t, logger,"saving to mysql: $key")
            }
        }
    }

    /**
     * Bridges the map's CompletionStage result into the Vert.x promise. A null response completes
     * the promise with null, which handlerFutureUser treats as no stored session.
     */
    private fun getUserCallback(promise: Promise<UserSessionValue>): BiConsumer<UserSessionValue?, Throwable?> {
        return BiConsumer { response, t ->
            if (t == null) {
                promise.complete(response)
            } else {
                logger.error("Can't get user from map")
                promise.fail(t)
            }
        }
    }
}
