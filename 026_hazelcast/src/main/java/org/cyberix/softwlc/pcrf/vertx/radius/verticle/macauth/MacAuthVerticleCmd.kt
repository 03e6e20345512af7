package org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth

import io.vertx.core.Promise
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.core.eventbus.Message
import io.vertx.reactivex.ext.jdbc.JDBCClient
import org.apache.logging.log4j.LogManager
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.hazelcast.radius.SessionAuthState
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2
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
    private lateinit var pcrfClient: JDBCClient

    override fun start(startPromise: Promise<Void>) {
        pcrfClient = MySqlClientFactoryVersion2.createShared(vertx, config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf")
        vertx.eventBus().consumer<JsonObject>(PcrfConst.MAC_AUTH_VERTICLE_CMD, ::process).rxCompletionHandler().subscribe({
            logger.error("Started. Version: ${javaClass.`package`.implementationVersion}")
            startPromise.complete()
        }, { startPromise.fail(it) })
    }

    private fun process(message: Message<JsonObject>) {
        val body = message.body()
        when (val command = body.getString(JsonMsgLabel.command.name)) {
            PcrfCommand.macGet.name -> withMac(message, body) { mac, domain ->
                val find = metrics.findMac().time()
                MacStore.find(pcrfClient, mac, domain).subscribe({ m ->
                    find.stop()
                    message.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.success).put(JsonMsgLabel.data.name, m))
                }, { storageError(message, it) }, {
                    find.stop()
                    PcrfJsonTools.replyRxFail(PcrfErrorCode.invalidValue, message, null, logger, JsonMsgLabel.mac.name, mac)
                })
            }
            PcrfCommand.macDelete.name -> withMac(message, body) { mac, domain -> update(message, DELETE_MAC, JsonArray().add(mac).add(domain)) }
            PcrfCommand.macPost.name -> {
                val entry = body.getJsonObject(JsonMsgLabel.mac.name) ?: JsonObject()
                withMac(message, entry) { mac, domain ->
                    update(message, UPSERT_MAC, JsonArray().add(mac).add(domain).add(entry.getString(JsonMsgLabel.user_name.name))
                        .add(entry.getString(JsonMsgLabel.expires.name)).add(entry.getLong(JsonMsgLabel.open_timeout.name)))
                }
            }
            PcrfCommand.accountAccept.name, PcrfCommand.accountReject.name -> {
                val accept = command == PcrfCommand.accountAccept.name
                val state = if (accept) SessionAuthState.ACCEPTED else SessionAuthState.REJECTED
                val session = JsonObject().put(JsonMsgLabel.command.name, PcrfCommand.updateSession.name)
                    .put(JsonMsgLabel.nas_ip.name, body.getString(JsonMsgLabel.nas_ip.name))
                    .put(JsonMsgLabel.vrf.name, body.getString(JsonMsgLabel.vrf.name))
                    .put(JsonMsgLabel.session.name, body.getString(JsonMsgLabel.session.name))
                    .put(JsonMsgLabel.args.name, JsonObject().put(JsonMsgLabel.auth_status.name, state.number))
                vertx.eventBus().rxRequest<JsonObject>(PcrfConst.UPDATE_SESSION_VERTICLE, session).subscribe({
                    val mac = MacUtils.dbFormatMac(body.getString(JsonMsgLabel.mac.name))
                    if (accept || mac == null) message.reply(it.body())
                    else update(message, DELETE_MAC, JsonArray().add(mac).add(body.getString(JsonMsgLabel.service_domain.name)))
                }, { PcrfJsonTools.replyRxFail(PcrfErrorCode.userSessionNotFound, message, it, logger) })
            }
            else -> PcrfJsonTools.replyRxFail(PcrfErrorCode.unexpectedCommand, message, null, logger, command, PcrfConst.MAC_AUTH_VERTICLE_CMD)
        }
    }

    private inline fun withMac(message: Message<JsonObject>, json: JsonObject, block: (String, String) -> Unit) {
        val mac = MacUtils.dbFormatMac(json.getString(JsonMsgLabel.mac.name))
        val domain = json.getString(JsonMsgLabel.user_domain.name)
        if (mac != null && domain != null) block(mac, domain)
        else PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, "mac, user_domain")
    }

    private fun update(message: Message<JsonObject>, sql: String, params: JsonArray) {
        pcrfClient.rxUpdateWithParams(sql, params).subscribe({
            message.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.success).put(JsonMsgLabel.amount.name, it.updated))
        }, { storageError(message, it) })
    }

    private fun storageError(message: Message<JsonObject>, t: Throwable) =
        PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, t, logger, "macs")

    companion object {
        private const val DELETE_MAC = "DELETE FROM macs WHERE mac=? AND domain=?"
        private const val UPSERT_MAC = "INSERT INTO macs(mac, domain, user_name, expires, open_timeout) VALUES(?,?,?,?,?) " +
                "ON DUPLICATE KEY UPDATE user_name=VALUES(user_name), expires=VALUES(expires), open_timeout=VALUES(open_timeout)"
    }
}
