/*
 * Handles event-bus requests that open and authorize a user session, then replies success or an
 * error code on the same message. The request JSON is checked, turned into an immutable
 * ProcessAuthUserSchema, and used to fetch the user's tariff. The cached session for that key is
 * also fetched, or a new one is built if there is none. The tariff and request fields are merged
 * into that session, which then passes through a chain of lookups before it is written back to the
 * user map. If the tariff has no session timeout, a timer re-reads the user's portal state and
 * tariff five seconds later to set the timeout. start must run first, because it creates the
 * storage and maps that every later step uses.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.eventbus.Message
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit
import java.util.function.BiConsumer
import org.apache.logging.log4j.LogManager
import org.cyberix.softwlc.hazelcast.mysql.SubnetKey
import org.cyberix.softwlc.hazelcast.mysql.TariffValue
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.hazelcast.radius.SessionAuthState
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.vertx.metrics.MySqlTariffStorageMetrics
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.TariffWithAttributes
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils

class StartAndAuthUserSessionVerticle(private val metrics : MySqlTariffStorageMetrics) : ProcessUserVerticle() {
    /**
     * Assigned only in start, so any message handled before start would throw an
     * uninitialized-property error.
     */
    private lateinit var tariffStorage: TariffStorageVersion2

    override fun start() {
        logger = LogManager.getLogger(StartAndAuthUserSessionVerticle::class.java)
        initClientsAndMaps()
        // The storage is built after initClientsAndMaps, taking the radiusMysqlClient and logger
        // that are set by that point.
        tariffStorage = MySqlTariffStorageVersion2(radiusMysqlClient, logger, metrics)

        // Every message on this address goes through execute, and each message is answered exactly
        // once by processAuth or by the validation failure reply.
        vertx.eventBus().consumer<JsonObject>(
            "start.and.auth.user.session.verticle") { message: Message<JsonObject> ->
            execute(message)
        }
        logger.error("Started. Version: {${javaClass.`package`.implementationVersion}}")
    }

    /**
     * Requires nas_ip, session, user_name and user_domain to be present; only user name and domain
     * must also be non-empty. vrf is not checked here, and create defaults it to "1".
     */
    private fun validate(json: JsonObject): Boolean {
        val nasIp = json.getString(JsonMsgLabel.nas_ip.name)
        val sessionId = json.getString(JsonMsgLabel.session.name)
        val userName = json.getString(JsonMsgLabel.user_name.name)
        val userDomain = json.getString(JsonMsgLabel.user_domain.name)
        return nasIp != null && sessionId != null && userName != null && userDomain != null &&
                userDomain.isNotEmpty() && userName.isNotEmpty()
    }

    /**
     * Turns a map read into a promise. A missing session (null) and a read error both fail the
     * promise, so the recover step in processAuth replaces either case with a new session value.
     */
    private fun getUserCallback(promise: Promise<UserSessionValue>) = BiConsumer { response: UserSessionValue?, t: Throwable? ->
        if(t == null) {
            if(response != null) {
                promise.complete(response)
            } else {
                promise.fail("user is null, set default")
            }
        } else {
            logger.debug("can't get user from map, set default")
            promise.fail("can't get user from map, set default")
        }
    }

    private fun execute(message: Message<JsonObject>) {
        val json = message.body()
        logger.debug("Process StartAndAuthUserSessionVerticle: $json")
        if (validate(json)) {
            val schema = ProcessAuthUserSchema.create(json)
            processAuth(message, schema)
        } else {
            // Sent when validate rejects the body; no map or storage access happens in that case.
            PcrfJsonTools.replyRxFail(PcrfErrorCode.incompletePacket, message, null, logger,
                "nas_ip, sessionId, vrf, user_name or user_domain")
        }
    }

    /**
     * Overwrites request-derived fields on every auth, but keeps startDate, sessionTimeout and
     * acctStatus when they are already set. For example, a cached session started at 10:00 and
     * re-authorized at 10:30 keeps startDate 10:00 while authDate and lastActivity become 10:30.
     */
    private fun initUsv(usvOut: UserSessionValue, schema: ProcessAuthUserSchema) {
        usvOut.mac = schema.getMacIfExists()
        usvOut.calledStationId = schema.calledStationId
        usvOut.acctSsid = schema.acctSsid
        usvOut.authDate = schema.time
        usvOut.authStatus = schema.status
        usvOut.lastActivity = schema.time
        usvOut.startDate = usvOut.startDate ?: schema.time
        usvOut.nasPortId = schema.nasPortId
        usvOut.nasPortType = schema.nasPortType
        usvOut.sessionTimeout = schema.sessionTimeOut ?: usvOut.sessionTimeout
        // acctStatus defaults to 1 only for a session that has none yet.
        usvOut.acctStatus = if (usvOut.acctStatus == null) 1 else usvOut.acctStatus
    }

    /**
     * Control flow runs as follows: tariff callback, then cached session read, then processTariff
     * followed by initUsv, then four chained steps, then the reply. A failed tariff lookup does
     * not stop the flow; the session is stored without tariff data.
     */
    private fun processAuth(message: Message<JsonObject>, schema : ProcessAuthUserSchema) : Unit {
        val key: SessionKey = schema.getSessionKey()
        tariffStorage.getTariffWithAttributes(schema.userName, schema.userDomain) { tr: AsyncResult<TariffWithAttributes> ->
            val promiseUser = Promise.promise<UserSessionValue>()
            userMap.getAsync(key).whenCompleteAsync(getUserCallback(promiseUser))
            // recover always yields a value, so asyncUsv.result() below is a session built from
            // name, domain and l2Interface whenever the cache had none.
            promiseUser.future().recover { _ ->
                Future.succeededFuture(schema.getUserSessionValue())
            }.onComplete { asyncUsv: AsyncResult<UserSessionValue> ->
                val usv: UserSessionValue = asyncUsv.result().let { usv: UserSessionValue ->
                    processTariff(usv, schema, tr)
                }
                // initUsv runs after processTariff; a session timeout from the request overrides
                // the tariff's, which stays when the request sent none.
                initUsv(usv, schema)
                // Each step starts only after the previous future succeeds and receives the same
                // usv. The first failure skips the remaining steps and setUsv, and the reply
                // becomes errorWhileProcessAuth with that cause.
                lookupApDomainAndSsidInSubnet(schema.getSubnetKey(), usv).compose {
                    lookupApDomainInNAS(schema.nasIp, usv)
                }.compose {
                    lookUpAcctInterval(schema.json, schema.userDomain, usv)
                }.compose {
                    lookupAdvertising(schema.userName, schema.userDomain, usv)
                }.compose {
                    setUsv(key, usv).future()
                }.onComplete { res ->
                    if (res.succeeded()) PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
                    else PcrfJsonTools.replyRxFail(
                        PcrfErrorCode.errorWhileProcessAuth, message, res.cause(), logger, "start and auth user sessionId"
                    )
                }
            }
        }
    }

    /**
     * Completes with setAsync's result; a write error is logged and passed on as the failure
     * cause.
     */
    private fun setUsv(key: SessionKey, usv: UserSessionValue): Promise<Void> {
        val promise = Promise.promise<Void>()
        logger.debug("Caching user session $key:$usv")
        userMap.setAsync(key, usv).whenComplete { response, t ->
            if(t == null) {
                promise.complete(response)
            } else {
                logger.error("Failed to cache user session because of $t")
                promise.fail(t)
            }
        }
        return promise
    }

    /**
     * Applies the tariff only when the lookup succeeded with a non-null result. With no tariff
     * session timeout but a tariff id present, waitNbi is scheduled. An accounting interval of 0
     * or below leaves usv.acctinterval as it was.
     */
    private fun processTariff(usv: UserSessionValue, schema: ProcessAuthUserSchema,
                              tr: AsyncResult<TariffWithAttributes>): UserSessionValue {
        if (tr.succeeded() && tr.result() != null) {
            val result = tr.result()
            usv.tariff = result.getTariff()
            usv.tariffDomain = result.getTariffDomain()
            if (result.getSessionTimeout() != null)
                usv.sessionTimeout = result.getSessionTimeout()
            else if(result.getTariff() != null) {
                waitNbi(schema, result)
            }
            if (result.getAcctInterval() != null) {
                if (result.getAcctInterval() > 0) usv.acctinterval = result.getAcctInterval()
            }
        }
        return usv
    }

    /*
     * Через 5 секунд перечитываем состояние пользователя и тариф портала, чтобы выставить таймаут сессии
     */
    private fun waitNbi(schema: ProcessAuthUserSchema, result: TariffWithAttributes) {
        // Fires once after 5000 ms. It reads the session from the map again rather than using the
        // usv from processAuth, so it sees what setUsv stored.
        vertx.setTimer(5000) {
            logger.debug("Scanning portal tariff timeout for ${schema.userName}@${schema.userDomain}, sessionId: ${schema.sessionId}")
            // Future.all fails if any of the three reads fails; the failure is only logged and no
            // timeout is set.
            Future.all(
                Future.future { f: Promise<Int> ->
                    tariffStorage.getUserState(schema.userName, schema.userDomain, f)
                                      },
                Future.future { f: io.vertx.core.Promise<TariffValue> ->
                    mysqlTariffMap.getAsync(result.getTariff()).whenComplete { tariff, t ->
                        if(t == null) {
                            f.complete(tariff)
                        } else {
                            f.fail(t)
                        }
                    }
                },
                Future.future { f: io.vertx.core.Promise<UserSessionValue> ->
                    userMap.getAsync(schema.getSessionKey()).whenComplete { user, t ->
                        if(t == null) {
                            f.complete(user)
                        } else {
                            f.fail(t)
                        }
                    }
                }
            ).onComplete { res ->
                if (res.failed()) logger.error("Failed to load portal tariff timeout for ${schema.userName}@${schema.userDomain}, sessionId: ${schema.sessionId}", res.cause())
                // Result positions follow the order of the futures above: 0 is the user state, 1
                // is the portal tariff, and 2 is the cached session.
                res.map { fut ->
                    Future.future { promise: io.vertx.core.Promise<Boolean> ->
                        val state : Int? = fut.resultAt(0)
                        val tariff : TariffValue? = fut.resultAt(1)
                        val session : UserSessionValue? = fut.resultAt(2)

                        logger.debug("User state loaded: state: $state, tariff: $tariff, sessionId: $session")
                        // The state value is used as a key into the tariff's state timeouts. For
                        // example, state 2 with a timeouts map holding key 2 sets the session
                        // timeout to that entry. A missing state, tariff, key or session logs the
                        // error below instead.
                        if(state != null && tariff != null &&
                            tariff.getStateTimeouts().containsKey(state) && session != null) {
                            session.sessionTimeout = tariff.getStateTimeouts()[state]
                            // Writes the updated session back under the same key with a TTL in
                            // seconds from computeTTLSeconds.
                            userMap.putTransient(schema.getSessionKey(), session, computeTTLSeconds(session), TimeUnit.SECONDS)
                        } else {
                            logger.error("User ${schema.userName}@${schema.userDomain} has tariff " +
                                "state index that greater than states count in portal tariff " +
                                "${result.getTariff()}-$tariff. Request ${schema.json}")
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds one request's values; the time is fixed when the request is parsed, so authDate,
     * lastActivity and a new startDate share one timestamp.
     */
    private class ProcessAuthUserSchema(val time : LocalDateTime,
                                        val nasIp : String,
                                        val status : Int = 0,
                                        val userName : String,
                                        val userDomain : String,
                                        val l2Interface : String?,
                                        val callingStationId : String?,
                                        val vrf : String,
                                        val sessionId : String,
                                        val calledStationId : String?,
                                        val acctSsid : String?,
                                        val nasPortId : String?,
                                        val nasPortType : String?,
                                        val sessionTimeOut : Long?,
                                        val json : JsonObject) {

        companion object {
            fun create(json: JsonObject): ProcessAuthUserSchema {
                // status is always ACCEPTED. vrf defaults to "1". A session_timeout of 0 or below
                // becomes null, so initUsv keeps the existing timeout instead.
                return ProcessAuthUserSchema(time = LocalDateTime.now(),
                    nasIp = json.getString(JsonMsgLabel.nas_ip.name),
                    status = SessionAuthState.ACCEPTED.number,
                    userName = json.getString(JsonMsgLabel.user_name.name),
                    userDomain = json.getString(JsonMsgLabel.user_domain.name),
                    l2Interface = json.getString(JsonMsgLabel.l2interface.name),
                    callingStationId = json.getString(JsonMsgLabel.callingstationid.name),
                    vrf = json.getString(JsonMsgLabel.vrf.name, "1"),
                    sessionId = json.getString(JsonMsgLabel.session.name),
                    calledStationId = getCalledStationIdIfValid(json),
                    acctSsid = json.getString(JsonMsgLabel.ssid_name.name),
                    nasPortId = json.getString(JsonMsgLabel.nasportid.name),
                    nasPortType = json.getString(JsonMsgLabel.nasporttype.name),
                    sessionTimeOut = json.getLong(JsonMsgLabel.session_timeout.name)?.takeIf { it > 0L },
                    json = json)
            }

            /**
             * Maps an empty called-station id to null so that it is stored as absent.
             */
            private fun getCalledStationIdIfValid(json: JsonObject) : String? {
                val string = json.getString(JsonMsgLabel.calledstationid.name)
                if(string != null && string.isNotEmpty()) {
                    return string
                }
                return null
            }
        }

        /**
         * A null or empty calling-station id gives null; otherwise the value is reformatted by
         * MacUtils.dbFormatMac.
         */
        fun getMacIfExists() : String? {
            return if (callingStationId.isNullOrEmpty()) null
            else MacUtils.dbFormatMac(callingStationId)
        }

        /**
         * The same nasIp, vrf and sessionId key is used for the initial read, the write in setUsv,
         * and the delayed update in waitNbi.
         */
        fun getSessionKey() = SessionKey(nasIp, vrf, sessionId)

        fun getUserSessionValue() = UserSessionValue(userName, userDomain, l2Interface)

        fun getSubnetKey() = SubnetKey(nasIp, l2Interface)
    }
}
