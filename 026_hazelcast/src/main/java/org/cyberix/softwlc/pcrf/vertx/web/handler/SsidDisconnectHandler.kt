/*
 * Disconnects sessions by SSID within a user domain. The JSON body must carry ssid_name and
 * user_domain as strings; the SSID must match PcrfConst.SSID_PATTERN and the domain must pass
 * DomainTools.isValidDomain. The checks run in a fixed order, and the first failure is answered
 * through PcrfJsonTools.sendErrorResponse and ends the request. A body that passes every check
 * becomes an accountSsidDisconnect command sent to the account disconnect address, and the reply
 * or a JSON error is returned.
 */
package org.cyberix.softwlc.pcrf.vertx.web.handler

import io.vertx.core.Handler
import io.vertx.core.Vertx
import io.vertx.core.eventbus.DeliveryOptions
import io.vertx.core.http.HttpHeaders
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.RoutingContext
import org.apache.logging.log4j.LogManager
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.hazelcast.tools.DomainTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode

class SsidDisconnectHandler(private val vertx: Vertx, private val coaDeliveryOptions: DeliveryOptions) : Handler<RoutingContext> {
    private val logger = LogManager.getLogger(SsidDisconnectHandler::class.java)

    override fun handle(context: RoutingContext) {
        val response = context.response()
        // A missing JSON object is reported as incompletePacket naming both fields, unlike the
        // single-field missing-parameter errors below.
        val obj = context.body().asJsonObject() ?: run {
            PcrfJsonTools.sendErrorResponse(response, PcrfErrorCode.incompletePacket, logger, "SSID and domain")
            return
        }
        val ssid = obj.getValue(JsonMsgLabel.ssid_name.name, null) ?: run {
            PcrfJsonTools.sendErrorResponse(response, PcrfErrorCode.mandatoryParamNotFound, logger, JsonMsgLabel.ssid_name.name)
            return
        }
        val domain = obj.getValue(JsonMsgLabel.user_domain.name, null) ?: run {
            PcrfJsonTools.sendErrorResponse(response, PcrfErrorCode.mandatoryParamNotFound, logger, JsonMsgLabel.user_domain.name)
            return
        }
        // Presence of both fields is checked before either type. So a body like {"ssid_name": 5}
        // reports user_domain as missing, not ssid_name as wrongType.
        if (ssid !is String) {
            PcrfJsonTools.sendErrorResponse(response, PcrfErrorCode.wrongType, logger, JsonMsgLabel.ssid_name.name, ssid)
            return
        }
        if (domain !is String) {
            PcrfJsonTools.sendErrorResponse(response, PcrfErrorCode.wrongType, logger, JsonMsgLabel.user_domain.name, domain)
            return
        }
        // The format checks run only after both values are known to be strings, and the SSID is
        // checked before the domain.
        if (!PcrfConst.SSID_PATTERN.matcher(ssid).matches()) {
            PcrfJsonTools.sendErrorResponse(response, PcrfErrorCode.invalidValue, logger, JsonMsgLabel.ssid_name.name, ssid)
            return
        }
        if (!DomainTools.isValidDomain(domain)) {
            PcrfJsonTools.sendErrorResponse(response, PcrfErrorCode.invalidValue, logger, JsonMsgLabel.user_domain.name, domain)
            return
        }

        val command = JsonObject().put(JsonMsgLabel.command.name, PcrfCommand.accountSsidDisconnect.name)
                .put(JsonMsgLabel.ssid_name.name, ssid)
                .put(JsonMsgLabel.user_domain.name, domain)
        // On success the verticle's JSON reply is passed through unchanged. On failure,
        // checkJsonMessage converts the cause, which is logged and returned as the body.
        vertx.eventBus().request<JsonObject>("account.disconnect.verticle", command, coaDeliveryOptions) { cmdr ->
            if (cmdr.succeeded()) {
                response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").end(cmdr.result().body().encode())
            } else {
                val json = PcrfJsonTools.checkJsonMessage(cmdr.cause())
                logger.error(json.encode(), cmdr.cause())
                response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").end(json.encode())
            }
        }
    }
}
