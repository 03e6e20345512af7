/*
 * Creates a data tunnel by sending a personal CoA command with sub-command dataTunnelCreate to the
 * BRAS CoA executor over the event bus. Unlike the logon handler, it reads ap_ip and nas_ip from
 * the request object rather than from a JSON body, and both are required. The reply and the sent
 * command are handed to HandlerUtilities.sendResponse, while failures become a JSON error.
 */
package org.cyberix.softwlc.pcrf.vertx.web.handler

import io.vertx.core.Handler
import io.vertx.core.Vertx
import io.vertx.core.eventbus.DeliveryOptions
import io.vertx.core.http.HttpHeaders
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.RoutingContext
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.cisco.CoaType
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.vertx.web.handler.util.HandlerUtilities

class DataTunnelCreateWebHandler(private val vertx: Vertx,
                                 private val coaDeliveryOptions: DeliveryOptions) : Handler<RoutingContext> {

    private val PARS_DATA_TUNNEL_CREATE = arrayOf(JsonMsgLabel.ap_ip.name, JsonMsgLabel.nas_ip.name)
    /**
     * This set has the same contents as the list, so both ap_ip and nas_ip must be present.
     */
    private val PARS_DATA_TUNNEL_CREATE_MANDATORY = PARS_DATA_TUNNEL_CREATE.toSet()

    private val logger: Logger = LogManager.getLogger(javaClass)

    override fun handle(context: RoutingContext) {
        val request = context.request()
        val response = context.response()

        val command = JsonObject()
            .put(JsonMsgLabel.command.name, PcrfCommand.sendBrasCoa.name)
            .put(JsonMsgLabel.subCommand.name, CoaCmd.dataTunnelCreate.name)
            .put(JsonMsgLabel.coa_type.name, CoaType.PERSONAL.name)

        // On false, the handler returns without responding itself, and no command reaches the
        // executor.
        if (!HandlerUtilities.takeParametersFromRequest(command, request, PARS_DATA_TUNNEL_CREATE, PARS_DATA_TUNNEL_CREATE_MANDATORY, response))
            return

        vertx.eventBus().request<Any>("bras.coa.executor.verticle", command, coaDeliveryOptions) { res ->
            if (res.succeeded()) {

                // The reply body is cast to JsonObject and given to sendResponse together with the
                // command that was sent.
                val message = res.result().body() as JsonObject
                HandlerUtilities.sendResponse(response, message, command)

            } else {

                val json = PcrfJsonTools.checkJsonMessage(res.cause())
                logger.error(json.encode(), res.cause())
                response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json").end(json.encode())

            }
        }
    }
}
