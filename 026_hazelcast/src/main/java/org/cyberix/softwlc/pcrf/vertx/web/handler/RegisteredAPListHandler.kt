/*
 * Returns the access points registered on the system. It builds a getRegisteredAPList command,
 * copies the offset and limit request parameters into it, and asks the registrar caches address on
 * the event bus. The reply body, or a JSON form of the failure, becomes the HTTP body; the logger
 * used is inherited from CyberixRoutingHandler.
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

/**
 * Возвращает данные об Cyberix AP, зарегистрированных на SoftWLC
 */
class RegisteredAPListHandler(vertx: Vertx) : CyberixRoutingHandler(vertx) {

    /**
     * Both parameters are optional, because no mandatory set is passed to the helper below.
     */
    private val PARS_REGISTERED_LIST = arrayOf(JsonMsgLabel.offset.name, JsonMsgLabel.limit.name)

    override fun handle(context: RoutingContext) {
        val request = context.request()
        val response = context.response()
        val command = JsonObject().put(JsonMsgLabel.command.name, PcrfCommand.getRegisteredAPList)

        // When the helper returns false, this handler stops and writes nothing to the response
        // itself.
        if (!HandlerUtilities.takeParametersFromRequest(command, request, PARS_REGISTERED_LIST, null, response))
            return

        // No delivery options are passed here, so the event bus defaults apply to this request.
        vertx.eventBus().request<JsonObject>("generic.ap.registrar.verticle.caches", command) {
            if (it.succeeded()) {
                response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").end(it.result().body().encode())
            } else {
                val json = PcrfJsonTools.checkJsonMessage(it.cause())
                logger.error(json.encode(), it.cause())
                response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").end(json.encode())
            }
        }
    }
}
