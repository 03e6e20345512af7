/*
 * Requests a disconnect for one user domain. The JSON body must carry user_domain as a string that
 * DomainTools accepts. That value is sent as an accountDomainDisconnect command to the account
 * disconnect address with the CoA delivery options, and the reply body is returned unchanged. Each
 * rejected input ends in sendErrorResponse with its own error code, so every path writes exactly
 * one response.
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
import org.cyberix.softwlc.hazelcast.tools.DomainTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode

class DomainDisconnectHandler(private val vertx: Vertx,
                              private val coaDeliveryOptions: DeliveryOptions): Handler<RoutingContext> {

    private val logger: Logger = LogManager.getLogger(javaClass)

    override fun handle(context: RoutingContext) {

        val response = context.response()

        val bodyJsonObject = context.body().asJsonObject()

        // A missing or null body is reported as a missing user_domain parameter, not as a body
        // error.
        if(bodyJsonObject == null) {

            PcrfJsonTools.sendErrorResponse(response, PcrfErrorCode.mandatoryParamNotFound, logger, arrayOf(JsonMsgLabel.user_domain.name))
            return
        }

        // An absent key and an explicit JSON null both yield null here, and both get the same
        // error.
        val userDomainParam = bodyJsonObject.getValue(JsonMsgLabel.user_domain.name, null) ?: run {
            PcrfJsonTools.sendErrorResponse(response, PcrfErrorCode.mandatoryParamNotFound, logger, arrayOf(JsonMsgLabel.user_domain.name))
            return
        }

        // Non-string values fail with wrongType and echo the value. For example, {"user_domain":
        // 5} yields wrongType with user_domain and 5.
        if(userDomainParam is String) {

            // A string that DomainTools rejects gets invalidValue with the name and the value.
            if(DomainTools.isValidDomain(userDomainParam)) {

                val command = JsonObject().put(JsonMsgLabel.command.name, PcrfCommand.accountDomainDisconnect.name)
                    .put(JsonMsgLabel.user_domain.name, userDomainParam)

                vertx.eventBus().request<Any>("account.disconnect.verticle", command, coaDeliveryOptions) { cmdr ->

                    if (cmdr.succeeded()) {

                        response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                            .end((cmdr.result().body() as JsonObject).encode())

                    } else {

                        val json = PcrfJsonTools.checkJsonMessage(cmdr.cause())
                        logger.error(json.encode(), cmdr.cause())
                        response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                            .end(json.encode())
                    }
                }
            } else PcrfJsonTools.sendErrorResponse(response, PcrfErrorCode.invalidValue, logger, arrayOf(JsonMsgLabel.user_domain.name, userDomainParam))

        } else PcrfJsonTools.sendErrorResponse(response, PcrfErrorCode.wrongType, logger, arrayOf(JsonMsgLabel.user_domain.name, userDomainParam))
    }
}
