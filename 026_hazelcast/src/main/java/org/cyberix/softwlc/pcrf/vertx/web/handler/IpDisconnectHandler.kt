/*
 * Handles a disconnect-by-IP request. It reads framedipaddress from the JSON body and rejects the
 * request if the value is missing, is not a string, or fails MacUtils.isValidIp; each rejection is
 * answered through PcrfJsonTools.sendErrorResponse and ends the request. A valid address becomes
 * an accountIpDisconnect command sent over the event bus, and the reply or a JSON error is
 * returned as the HTTP body.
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
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils

class IpDisconnectHandler(private val vertx: Vertx, private val coaDeliveryOptions: DeliveryOptions) : Handler<RoutingContext> {
    private val logger = LogManager.getLogger(IpDisconnectHandler::class.java)

    override fun handle(context: RoutingContext) {
        val response = context.response()
        // A body that yields no JSON object gets the same missing-parameter error, naming
        // framedipaddress, as a body without that key.
        val obj = context.body().asJsonObject() ?: run {
            PcrfJsonTools.sendErrorResponse(response, PcrfErrorCode.mandatoryParamNotFound, logger, JsonMsgLabel.framedipaddress.name)
            return
        }
        val framedIp = obj.getValue(JsonMsgLabel.framedipaddress.name, null) ?: run {
            PcrfJsonTools.sendErrorResponse(response, PcrfErrorCode.mandatoryParamNotFound, logger, JsonMsgLabel.framedipaddress.name)
            return
        }
        // A value that is present but not a string, such as the number 10, is rejected as
        // wrongType with the value attached; it is not converted.
        if (framedIp !is String) {
            PcrfJsonTools.sendErrorResponse(response, PcrfErrorCode.wrongType, logger, JsonMsgLabel.framedipaddress.name, framedIp)
            return
        }
        if (MacUtils.isValidIp(framedIp)) {
            val command = JsonObject().put(JsonMsgLabel.command.name, PcrfCommand.accountIpDisconnect.name).put(JsonMsgLabel.framedipaddress.name, framedIp)
            // coaDeliveryOptions from the constructor applies to this request. The closure writes
            // the HTTP response only after the bus replies or fails.
            vertx.eventBus().request<JsonObject>("account.disconnect.verticle", command, coaDeliveryOptions) { cmdr ->
                if (cmdr.succeeded()) {
                    response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").end(cmdr.result().body().encode())
                } else {
                    // checkJsonMessage turns the failure cause into a JSON object, which is logged
                    // with the cause and also sent to the client as the body.
                    val json = PcrfJsonTools.checkJsonMessage(cmdr.cause())
                    logger.error(json.encode(), cmdr.cause())
                    response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").end(json.encode())
                }
            }
        } else {
            PcrfJsonTools.sendErrorResponse(response, PcrfErrorCode.invalidValue, logger, JsonMsgLabel.framedipaddress.name, framedIp)
        }
    }
}
