/*
 * Handles the command messages for the MAC store and the portal's accept or reject of a session.
 * process dispatches on the command field. The MAC commands go through withMac, which normalizes
 * the MAC and requires a domain, and then act on Mongo through MacStore. accountAccept and
 * accountReject first update the session's auth_status, and a reject then reuses delete. Each
 * Mongo error is answered as internalServerError.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth

import io.vertx.core.Promise
import io.vertx.core.json.JsonObject
import io.vertx.ext.mongo.UpdateOptions
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.core.eventbus.Message
import io.vertx.reactivex.ext.mongo.MongoClient
import org.apache.logging.log4j.LogManager
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.hazelcast.radius.SessionAuthState
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.metrics.MacAuthMetrics
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils

/**
 * mac.auth.verticle.cmd: macGet, macDelete (mac, user_domain), macPost (mac: {mac, user_domain,
 * user_name, expires, open_timeout}, inserted or replaced) on the MAC entries; accountAccept and
 * accountReject (mac, service_domain, session, nas_ip, vrf) mark the portal's decision on the
 * session (auth_status through update.session.verticle); a reject also drops the device's entry.
 */
class MacAuthVerticleCmd(private val metrics: MacAuthMetrics) : AbstractVerticle() {
    private val logger = LogManager.getLogger(MacAuthVerticleCmd::class.java)
    private lateinit var macs: MongoClient

    override fun start(startPromise: Promise<Void>) {
        macs = MacStore.client(vertx, config())
        vertx.eventBus().consumer<JsonObject>(PcrfConst.MAC_AUTH_VERTICLE_CMD, ::process).rxCompletionHandler().subscribe({
            logger.error("Started. Version: ${javaClass.`package`.implementationVersion}")
            startPromise.complete()
        }, { startPromise.fail(it) })
    }

    private fun process(message: Message<JsonObject>) {
        val body = message.body()
        // An unknown or absent command is answered with unexpectedCommand.
        when (val command = body.getString(JsonMsgLabel.command.name)) {
            PcrfCommand.macGet.name -> withMac(message, body) { mac, domain ->
                val find = metrics.findMac().time()
                // A found entry is returned under data; when there is no entry, the reply is
                // invalidValue naming the MAC.
                MacStore.find(macs, mac, domain).subscribe({ m ->
                    find.stop()
                    message.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.success).put(JsonMsgLabel.data.name, m))
                }, { storageError(message, it) }, {
                    find.stop()
                    PcrfJsonTools.replyRxFail(PcrfErrorCode.invalidValue, message, null, logger, JsonMsgLabel.mac.name, mac)
                })
            }
            PcrfCommand.macDelete.name -> withMac(message, body) { mac, domain -> delete(message, mac, domain) }
            PcrfCommand.macPost.name -> {
                // The fields come from the nested mac object, and without that object, withMac's
                // check fails.
                val entry = body.getJsonObject(JsonMsgLabel.mac.name) ?: JsonObject()
                withMac(message, entry) { mac, domain ->
                    val doc = JsonObject().put(JsonMsgLabel.mac.name, mac).put(JsonMsgLabel.user_domain.name, domain)
                        .put(JsonMsgLabel.user_name.name, entry.getString(JsonMsgLabel.user_name.name))
                        .put(JsonMsgLabel.expires.name, entry.getString(JsonMsgLabel.expires.name))
                        .put(JsonMsgLabel.open_timeout.name, entry.getInteger(JsonMsgLabel.open_timeout.name))
                    // Upsert inserts the entry when none matches, so the reply always counts one.
                    macs.rxReplaceDocumentsWithOptions(MacStore.COLLECTION, MacStore.byMac(mac, domain), doc, UpdateOptions().setUpsert(true))
                        .subscribe({ message.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.success).put(JsonMsgLabel.amount.name, 1)) },
                            { storageError(message, it) })
                }
            }
            PcrfCommand.accountAccept.name, PcrfCommand.accountReject.name -> {
                val accept = command == PcrfCommand.accountAccept.name
                val state = if (accept) SessionAuthState.ACCEPTED else SessionAuthState.REJECTED
                // The session is addressed by nas_ip, vrf and session, and args carries the new
                // auth_status.
                val session = JsonObject().put(JsonMsgLabel.command.name, PcrfCommand.updateSession.name)
                    .put(JsonMsgLabel.nas_ip.name, body.getString(JsonMsgLabel.nas_ip.name))
                    .put(JsonMsgLabel.vrf.name, body.getString(JsonMsgLabel.vrf.name))
                    .put(JsonMsgLabel.session.name, body.getString(JsonMsgLabel.session.name))
                    .put(JsonMsgLabel.args.name, JsonObject().put(JsonMsgLabel.auth_status.name, state.number))
                vertx.eventBus().rxRequest<JsonObject>(PcrfConst.UPDATE_SESSION_VERTICLE, session).subscribe({
                    // On accept, or when the mac is absent or cannot be normalized, the reply is
                    // the update's own answer. On reject with a MAC, the entry in service_domain
                    // is deleted and the reply gives delete's count. Any failed update is answered
                    // as userSessionNotFound.
                    val mac = MacUtils.dbFormatMac(body.getString(JsonMsgLabel.mac.name))
                    if (accept || mac == null) message.reply(it.body())
                    else delete(message, mac, body.getString(JsonMsgLabel.service_domain.name))
                }, { PcrfJsonTools.replyRxFail(PcrfErrorCode.userSessionNotFound, message, it, logger) })
            }
            else -> PcrfJsonTools.replyRxFail(PcrfErrorCode.unexpectedCommand, message, null, logger, command, PcrfConst.MAC_AUTH_VERTICLE_CMD)
        }
    }

    /**
     * Both a normalized MAC and user_domain are required; if either is missing, the reply is
     * mandatoryParamNotFound and the block does not run.
     */
    private inline fun withMac(message: Message<JsonObject>, json: JsonObject, block: (String, String) -> Unit) {
        val mac = MacUtils.dbFormatMac(json.getString(JsonMsgLabel.mac.name))
        val domain = json.getString(JsonMsgLabel.user_domain.name)
        if (mac != null && domain != null) block(mac, domain)
        else PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, "mac, user_domain")
    }

    private fun delete(message: Message<JsonObject>, mac: String, domain: String?) {
        // The reply counts the removed entries, and an empty result from the removal is answered
        // with amount 0.
        macs.rxRemoveDocuments(MacStore.COLLECTION, MacStore.byMac(mac, domain ?: "")).subscribe({
            message.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.success).put(JsonMsgLabel.amount.name, it.removedCount))
        }, { storageError(message, it) }, { message.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.success).put(JsonMsgLabel.amount.name, 0)) })
    }

    private fun storageError(message: Message<JsonObject>, t: Throwable) =
        PcrfJsonTools.replyRxFail(PcrfErrorCode.internalServerError, message, t, logger, t.message)
}
