/*
 * Handles an HTTP account logon by turning its JSON body into a personal CoA command for the BRAS
 * executor. The body is checked in two steps, first that it parses and then that it is non-null.
 * The six listed fields are then copied into the command. The event-bus reply goes to
 * HandlerUtilities.sendResponse together with the sent command, and transport failures become a
 * JSON error.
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
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.web.handler.util.HandlerUtilities

class AccountLoggonWebHandler(private val vertx: Vertx,
                              private val coaDeliveryOptions: DeliveryOptions) : Handler<RoutingContext> {

    private val PARS_ACCOUNT_LOGGON = arrayOf(JsonMsgLabel.session.name, JsonMsgLabel.user_name.name, JsonMsgLabel.user_password.name,
        JsonMsgLabel.vrf.name, JsonMsgLabel.domain.name, JsonMsgLabel.nas_ip.name)

    /**
     * This set is built from the whole list, so every one of the six fields is required. A field
     * can only become optional by removing it from this set.
     */
    private val PARS_ACCOUNT_LOGGON_MANDATORY = PARS_ACCOUNT_LOGGON.toSet()

    private val logger: Logger = LogManager.getLogger(javaClass)

    override fun handle(context: RoutingContext) {
        val response = context.response()

        val command = JsonObject()
            .put(JsonMsgLabel.command.name, PcrfCommand.sendBrasCoa.name)
            .put(JsonMsgLabel.subCommand.name, CoaCmd.accountLoggon.name)
            .put(JsonMsgLabel.coa_type.name, CoaType.PERSONAL.name)

        // This first call only checks whether the body parses. A malformed body throws here and
        // gets the non-JSON error instead of escaping the handler.
        try {
            context.body().asJsonObject()
        } catch (e: Exception) {
            val json = PcrfJsonTools.errorToJson(null, PcrfErrorCode.receivedNonJsonBody)
            logger.error(json.encode())
            response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json").end(json.encode())
            return
        }

        // The second read covers a body that parses without throwing but still yields null. It
        // gets the same non-JSON error.
        val bodyJson = context.body().asJsonObject() ?: run {
            val json = PcrfJsonTools.errorToJson(null, PcrfErrorCode.receivedNonJsonBody)
            logger.error(json.encode())
            response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json").end(json.encode())
            return
        }

        if (!HandlerUtilities.takeParametersFromRequest(command, bodyJson, PARS_ACCOUNT_LOGGON, PARS_ACCOUNT_LOGGON_MANDATORY, response))
            return

        // The delivery options given at construction, such as the send timeout, apply to this
        // call. A timeout arrives as a failed res.
        vertx.eventBus().request<Any>("bras.coa.executor.verticle", command, coaDeliveryOptions) { res ->
            if (res.succeeded()) {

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
