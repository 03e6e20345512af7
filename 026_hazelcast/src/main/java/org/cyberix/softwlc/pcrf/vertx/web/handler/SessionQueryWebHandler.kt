/*
 * Handles session query requests. It builds a sendBrasCoa command with the sessionQuery subcommand
 * and personal CoA type, fills nas_ip, session and vrf from the request, and sends it to the BRAS
 * CoA executor address with coaDeliveryOptions. On success HandlerUtilities.sendResponse formats
 * the reply together with the original command. On failure a JSON error is logged and returned.
 */
package org.cyberix.softwlc.pcrf.vertx.web.handler

import io.vertx.core.Handler
import io.vertx.core.Vertx
import io.vertx.core.eventbus.DeliveryOptions
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.RoutingContext
import org.apache.logging.log4j.LogManager
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.cisco.CoaType
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.vertx.web.handler.util.HandlerUtilities

/**
 * Обработчик session query запросов
 */
class SessionQueryWebHandler(private val vertx: Vertx, private val coaDeliveryOptions: DeliveryOptions) : Handler<RoutingContext> {
    private val PARS_SESSION_QUERY = arrayOf(JsonMsgLabel.nas_ip.name, JsonMsgLabel.session.name, JsonMsgLabel.vrf.name)
    /**
     * Every listed parameter is also mandatory, so a request that lacks any one of the three is
     * refused before anything goes onto the event bus.
     */
    private val PARS_SESSION_QUERY_MANDATORY = PARS_SESSION_QUERY.toSet()
    private val logger = LogManager.getLogger(SessionQueryWebHandler::class.java)

    override fun handle(context: RoutingContext) {
        val request = context.request()
        val response = context.response()
        val command = JsonObject()
                .put(JsonMsgLabel.command.name, PcrfCommand.sendBrasCoa.name)
                .put(JsonMsgLabel.subCommand.name, CoaCmd.sessionQuery.name)
                .put(JsonMsgLabel.coa_type.name, CoaType.PERSONAL)

        if (!HandlerUtilities.takeParametersFromRequest(command, request, PARS_SESSION_QUERY, PARS_SESSION_QUERY_MANDATORY, response))
            return
        vertx.eventBus().request<JsonObject>("bras.coa.executor.verticle", command, coaDeliveryOptions) {
            if (it.succeeded()) {
                HandlerUtilities.sendResponse(response, it.result().body(), command)
            } else {
                val json = PcrfJsonTools.checkJsonMessage(it.cause())
                logger.error(json.encode(), it.cause())
                // This failure path sets a plain application/json content type directly, without a
                // charset.
                response.putHeader("Content-Type", "application/json").end(json.encode())
            }
        }
    }
}
