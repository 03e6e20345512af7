/*
 * Serves disconnect commands. processMessage builds a session filter from the command and, on a
 * worker thread, scans the active sessions of the distributed map with it. It then sends one CoA
 * disconnect per matching session, all in parallel. Once every CoA has finished, it asks the MAC
 * command verticle to delete MAC entries if remove_mac is set, then replies with one result per
 * session.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import com.hazelcast.core.Hazelcast
import com.hazelcast.map.IMap
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.eventbus.DeliveryOptions
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.core.eventbus.Message
import java.util.concurrent.Callable
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.OnlyActiveSessionsPredicate

/**
 * Disconnects the accepted sessions that match a request (of a user, a framed IP, a domain and its
 * subdomains, or an SSID) by a CoA Disconnect through the BRAS CoA executor; with remove_mac the
 * MAC addresses of the disconnected sessions (or the one given) are deleted from the MAC store.
 */
class AccountDisconnectVerticle : AbstractVerticle() {

    private lateinit var logger: Logger
    private lateinit var userMap: IMap<SessionKey, UserSessionValue>
    private lateinit var coaDeliveryOptions: DeliveryOptions

    override fun start(startPromise: Promise<Void>) {
        logger = LogManager.getLogger(AccountDisconnectVerticle::class.java)
        userMap = Hazelcast.getAllHazelcastInstances().iterator().next().getMap(PcrfDatabase.sessions.name)
        // Built once from the config and used for every CoA request.
        coaDeliveryOptions = PcrfConst.coaDeliveryOptions(config())
        vertx.eventBus().consumer<JsonObject>(PcrfConst.ACCOUNT_DISCONNECT_VERTICLE, this::processMessage)
            .rxCompletionHandler()
            .subscribe({
                logger.error("Started. Version: ${AccountDisconnectVerticle::class.java.`package`.implementationVersion}")
                startPromise.complete()
            }, startPromise::fail)
    }

    private fun processMessage(message: Message<JsonObject>) {
        val body = message.body()
        // An absent parameter is null, which matches treats as any value.
        fun par(label: JsonMsgLabel): String? = body.getString(label.name)
        val filter: (SessionKey, UserSessionValue) -> Boolean = when (par(JsonMsgLabel.command)) {
            PcrfCommand.accountDisconnect.name -> {
                // Without user_name, session or mac the filter could match all sessions, so such a
                // request is refused.
                if (listOf(JsonMsgLabel.user_name, JsonMsgLabel.session, JsonMsgLabel.mac).all { par(it) == null }) {
                    PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, JsonMsgLabel.user_name.name)
                    return
                }
                // single: only the session named by session, nas_ip and vrf
                val single = body.getValue(JsonMsgLabel.single.name)?.toString().toBoolean()
                // When single is true or "true", a missing vrf becomes "1". Without single, a
                // missing vrf matches any vrf. So with single, nas_ip and session set, a key is
                // selected only if its vrf is "1".
                val vrf = par(JsonMsgLabel.vrf) ?: if (single) "1" else null;
                { k, v ->
                    matches(par(JsonMsgLabel.user_name), v.name) && matches(par(JsonMsgLabel.user_domain), v.domain)
                        && matches(par(JsonMsgLabel.mac), v.mac) && matches(par(JsonMsgLabel.session), k.sessionId)
                        && matches(par(JsonMsgLabel.nas_ip), k.brasIp) && matches(vrf, k.vrf)
                }
            }
            PcrfCommand.accountIpDisconnect.name -> { _, v -> v.framedIpAddress == par(JsonMsgLabel.framedipaddress) }
            PcrfCommand.accountDomainDisconnect.name -> {
                // A domain matches itself and its subdomains: corp selects corp and a.corp but not
                // acorp, because the suffix must start with a dot.
                val domain = par(JsonMsgLabel.user_domain);
                { _, v -> v.domain == domain || v.domain?.endsWith(".$domain") == true }
            }
            PcrfCommand.accountSsidDisconnect.name -> { _, v ->
                v.acctSsid == par(JsonMsgLabel.ssid_name) && v.domain == par(JsonMsgLabel.user_domain)
            }
            else -> {
                PcrfJsonTools.replyRxFail(PcrfErrorCode.unknownCommand, message, null, logger, par(JsonMsgLabel.command))
                return
            }
        }
        // The map query first filters by OnlyActiveSessionsPredicate, and the command's filter
        // then runs on the returned entries, all inside a blocking call off the event loop.
        vertx.delegate.executeBlocking(Callable {
            userMap.entrySet(OnlyActiveSessionsPredicate()).filter { filter(it.key, it.value) }
        }).onFailure {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.internalServerError, message, it, logger, it.message)
        }.onSuccess { sessions ->
            if (sessions.isEmpty()) {
                // When nothing matches, the reply is an OK reply with subscriberSessionNotFound,
                // carrying the request.
                PcrfJsonTools.replyRxOk(message, PcrfErrorCode.subscriberSessionNotFound, body.encode())
                return@onSuccess
            }
            val results = sessions.map { disconnect(it.key) }
            // Future.join waits for every request to finish even if some fail. data keeps the
            // order of the sessions, and a failed session's entry is the JSON made from its cause.
            Future.join(results).onComplete {
                val data = JsonArray(results.map { r -> if (r.succeeded()) r.result() else PcrfJsonTools.checkJsonMessage(r.cause()) })
                if (body.getValue(JsonMsgLabel.remove_mac.name)?.toString().toBoolean()) {
                    // A given mac is removed with the request's user_domain only. Otherwise the
                    // distinct MAC and domain pairs of the matched sessions are removed, whatever
                    // their CoA result.
                    val macs = par(JsonMsgLabel.mac)?.let { m -> listOf(m to par(JsonMsgLabel.user_domain)) }
                        ?: sessions.mapNotNull { s -> s.value.mac?.let { m -> m to s.value.domain } }.distinct()
                    macs.forEach { (mac, domain) -> removeMac(mac, domain) }
                }
                // The reply is success even when some disconnects failed, since their outcome is
                // in data, and it does not wait for the MAC removals.
                message.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.success).put(JsonMsgLabel.data.name, data))
            }
        }
    }

    private fun matches(wanted: String?, actual: String?) = wanted == null || wanted == actual

    private fun disconnect(key: SessionKey): Future<JsonObject> {
        val command = JsonObject()
            .put(JsonMsgLabel.command.name, PcrfCommand.sendBrasCoa.name)
            .put(JsonMsgLabel.subCommand.name, CoaCmd.disconnect.name)
            .put(JsonMsgLabel.nas_ip.name, key.brasIp)
            .put(JsonMsgLabel.vrf.name, key.vrf)
            .put(JsonMsgLabel.session.name, key.sessionId)
        // The executor's reply body becomes this session's entry in data.
        return vertx.delegate.eventBus().request<JsonObject>(PcrfConst.BRAS_COA_EXECUTOR_VERTICLE, command, coaDeliveryOptions)
            .map { it.body() }
    }

    private fun removeMac(mac: String, domain: String?) {
        val command = JsonObject()
            .put(JsonMsgLabel.command.name, PcrfCommand.macDelete.name)
            .put(JsonMsgLabel.mac.name, mac)
            .put(JsonMsgLabel.user_domain.name, domain)
        // A failed removal is only logged, and the client's reply does not depend on it.
        vertx.eventBus().request<JsonObject>(PcrfConst.MAC_AUTH_VERTICLE_CMD, command) {
            if (it.failed()) logger.error("Failed to remove MAC {} of {}", mac, domain, it.cause())
        }
    }
}
