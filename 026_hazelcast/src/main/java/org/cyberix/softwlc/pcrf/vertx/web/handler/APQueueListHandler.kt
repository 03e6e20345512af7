/*
 * Serves a paged listing of access-point queues over HTTP. handle copies the offset and limit
 * request parameters into a command JSON and sends it over the event bus to the registrar caches
 * address. It then writes either the reply body or a JSON error back to the client.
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

class APQueueListHandler(vertx: Vertx) : CyberixRoutingHandler(vertx) {

    /**
     * Both parameters are optional, because null is passed as the mandatory set below.
     */
    private val PARS_QUEUE_LIST = arrayOf(JsonMsgLabel.offset.name, JsonMsgLabel.limit.name)

    override fun handle(context: RoutingContext) {

        val request = context.request()
        val response = context.response()

        val command = JsonObject().put(JsonMsgLabel.command.name, PcrfCommand.getAPQueueList)

        // When the helper returns false, the handler stops without writing a response itself and
        // sends no command.
        if (!HandlerUtilities.takeParametersFromRequest(command, request, PARS_QUEUE_LIST, null, response))
            return

        vertx.eventBus().request<Any>("generic.ap.registrar.verticle.caches", command) { res ->

            if (res.succeeded()) {

                response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                    .end((res.result().body() as JsonObject).encode())

            } else {

                // Failures still answer with JSON. The cause is turned into a message object and
                // logged with its stack trace using the logger inherited from the base class.
                val json = PcrfJsonTools.checkJsonMessage(res.cause())
                logger.error(json.encode(), res.cause())

                response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                    .end(json.encode())

            }
        }
    }
}
