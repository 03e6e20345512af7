/*
 * Handles disconnectOtherSessions requests that arrive on the event bus. start binds userMap to
 * the shared sessions map and then registers process as the consumer. process checks the request
 * and collects the matching session keys off the event loop. It then sends one disconnect request
 * per key to the BRAS CoA executor and replies only after all of those requests have settled.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import com.hazelcast.core.Hazelcast
import com.hazelcast.map.IMap
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.core.eventbus.Message
import org.apache.logging.log4j.LogManager
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.hazelcast.radius.SessionAuthState
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue

/**
 * disconnect.other.sessions.verticle: disconnectOtherSessions sends a CoA Disconnect for every
 * accepted session of user_name@user_domain except the one named by nas_ip, vrf and session, and
 * answers with the number sent (amount).
 */
class DisconnectOtherSessionsVerticle : AbstractVerticle() {
    private val logger = LogManager.getLogger(DisconnectOtherSessionsVerticle::class.java)
    private lateinit var userMap: IMap<SessionKey, UserSessionValue>

    override fun start(startPromise: Promise<Void>) {
        // This takes the first Hazelcast instance running in this JVM and throws if there is none.
        // It must run before the consumer is registered, because process reads userMap.
        userMap = Hazelcast.getAllHazelcastInstances().iterator().next().getMap(PcrfDatabase.sessions.name)
        vertx.eventBus().consumer<JsonObject>(PcrfConst.DISCONNECT_OTHER_SESSIONS_VERTICE, ::process).rxCompletionHandler().subscribe({
            logger.error("Started. Version: ${javaClass.`package`.implementationVersion}")
            startPromise.complete()
        }, { startPromise.fail(it) })
    }

    private fun process(message: Message<JsonObject>) {
        val body = message.body()
        val name = body.getString(JsonMsgLabel.user_name.name)
        val domain = body.getString(JsonMsgLabel.user_domain.name)
        // The command name, user_name and user_domain are all required, and any one missing ends
        // the request with mandatoryParamNotFound.
        if (body.getString(JsonMsgLabel.command.name) != PcrfCommand.disconnectOtherSessions.name || name == null || domain == null) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, "command, user_name or user_domain")
            return
        }
        // vrf defaults to "1" when it is absent, so the session to keep is compared using that
        // vrf.
        val keep = SessionKey(body.getString(JsonMsgLabel.nas_ip.name), body.getString(JsonMsgLabel.vrf.name, "1"),
            body.getString(JsonMsgLabel.session.name))
        // Reading entries scans the whole cluster-wide map, so this runs in executeBlocking
        // instead of on the event loop.
        vertx.rxExecuteBlocking<List<SessionKey>> { p ->
            p.complete(userMap.entries.filter { (k, v) ->
                k != keep && v.name == name && v.domain == domain && v.authStatus == SessionAuthState.ACCEPTED.number
            }.map { it.key })
        }.subscribe({ keys ->
            Future.all(keys.map { disconnect(it) }).onComplete {
                // When nothing matches, Future.all over an empty list succeeds and amount is 0. A
                // single failed disconnect turns the reply into coaRequestFailed, even though the
                // other disconnects may already have been sent.
                if (it.succeeded()) message.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.success).put(JsonMsgLabel.amount.name, keys.size))
                else PcrfJsonTools.replyRxFail(PcrfErrorCode.coaRequestFailed, message, it.cause(), logger)
            }
        }, { PcrfJsonTools.replyRxFail(PcrfErrorCode.internalServerError, message, it, logger) })
    }

    /**
     * This uses the core event bus so that it gets a core Future, which Future.all can combine.
     */
    private fun disconnect(key: SessionKey): Future<JsonObject> = vertx.delegate.eventBus().request<JsonObject>(
        PcrfConst.BRAS_COA_EXECUTOR_VERTICLE, JsonObject()
            .put(JsonMsgLabel.command.name, PcrfCommand.sendBrasCoa.name)
            .put(JsonMsgLabel.subCommand.name, CoaCmd.disconnect.name)
            .put(JsonMsgLabel.nas_ip.name, key.brasIp)
            .put(JsonMsgLabel.vrf.name, key.vrf)
            .put(JsonMsgLabel.session.name, key.sessionId), PcrfConst.coaDeliveryOptions(config())).map { it.body() }
}
