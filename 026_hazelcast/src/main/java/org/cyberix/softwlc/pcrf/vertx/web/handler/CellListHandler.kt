/*
 * Serves a paged cell listing over HTTP. handle puts the optional offset and limit request
 * parameters into a getCellList command and sends it to the registrar caches address on the event
 * bus. It returns the reply body as is, or a JSON error built from the failure cause.
 */
package org.cyberix.softwlc.pcrf.vertx.web.handler

import io.vertx.core.Vertx
import io.vertx.core.http.HttpHeaders
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.RoutingContext
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.vertx.web.handler.util.HandlerUtilities
import org.cyberix.softwlc.pcrf.vertx.web.handlers.CyberixRoutingHandler

class CellListHandler(vertx: Vertx) : CyberixRoutingHandler(vertx) {

    /**
     * Neither parameter is required, since null is passed as the mandatory set.
     */
    private val PARS_CELL_LIST = arrayOf(JsonMsgLabel.offset.name, JsonMsgLabel.limit.name)

    override fun handle(context: RoutingContext) {

        val request = context.request()
        val response = context.response()

        val command = JsonObject().put(JsonMsgLabel.command.name, PcrfCommand.getCellList)

        // If parameter extraction fails, the handler returns here without writing anything itself
        // and never sends the command.
        if (!HandlerUtilities.takeParametersFromRequest(command, request, PARS_CELL_LIST, null, response))
            return

        vertx.eventBus().request<Any>("generic.ap.registrar.verticle.caches", command) { res ->

            if (res.succeeded()) {

                response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                    .end((res.result().body() as JsonObject).encode())

            } else {

                // The failure cause is converted into a JSON message. That message is both logged
                // with the exception and sent as the response body.
                val json = PcrfJsonTools.checkJsonMessage(res.cause())
                logger.error(json.encode(), res.cause())

                response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                    .end(json.encode())

            }
        }
    }
}
