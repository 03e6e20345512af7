/*
 * Copies named parameters from an HTTP request or a JSON body into a command JsonObject, and
 * writes JSON replies to a Vert.x HTTP response. A handler calls takeParametersFromRequest first.
 * A false return means the response has already been ended with a mandatoryParamNotFound status,
 * so the caller must not write to it again. After the command runs, sendResponse turns its result
 * into a key/message/code/args reply, or sends an error built from the command when the result is
 * null.
 */
package org.cyberix.softwlc.pcrf.vertx.web.handler.util

import io.vertx.core.http.HttpHeaders
import io.vertx.core.http.HttpServerRequest
import io.vertx.core.http.HttpServerResponse
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode

object HandlerUtilities {
    private val logger: Logger = LogManager.getLogger(HandlerUtilities::class.java.name)

    fun takeParametersFromRequest(
        command: JsonObject,
        request: HttpServerRequest,
        parameters: Array<String>,
        mandatory: Set<String>?,
        response: HttpServerResponse
    ): Boolean {
        // Parameters are checked in array order and the loop stops at the first missing mandatory
        // one, so values copied before it stay in command.
        for (parameterName in parameters) {
            val parameter = request.getParam(parameterName)

            // An empty string counts as missing, so a mandatory parameter given as "a=" is
            // rejected just like an absent one.
            if (parameter.isNullOrEmpty() && isMandatory(mandatory, parameterName)) {
                // Parameter is null or empty, while it is mandatory
                val reply = JsonObject()
                PcrfJsonTools.appendStatus(
                    reply,
                    PcrfErrorCode.mandatoryParamNotFound, parameterName
                )
                logger.error(reply)

                // The response is ended here, so a false return means the caller must not write to
                // it again.
                response.end(reply.encode())
                return false
            } else if (!parameter.isNullOrEmpty()) {
                // Parameter is not null nor empty, regardless of its mandatory flag value
                command.put(parameterName, parameter)
            }
            // Skipping non-mandatory, null or empty parameter
        }

        return true
    }

    fun takeParametersFromRequest(
        command: JsonObject,
        request: JsonObject,
        parameters: Array<String>,
        mandatory: Set<String>?,
        response: HttpServerResponse
    ): Boolean {
        for (parameterName in parameters) {
            // getValue keeps the original JSON type, so numbers and objects go into command
            // unchanged rather than as strings.
            val parameter = request.getValue(parameterName)

            // Emptiness is judged by toString, so a number 0 gives "0" and counts as present,
            // while an empty string counts as missing.
            if ((parameter == null || parameter.toString().isEmpty()) && isMandatory(mandatory, parameterName)) {
                // Parameter is null or empty, while it is mandatory
                val reply = JsonObject()
                PcrfJsonTools.appendStatus(
                    reply,
                    PcrfErrorCode.mandatoryParamNotFound, parameterName
                )
                logger.error(reply)

                response.end(reply.encode())
                return false
            } else if (!(parameter == null || parameter.toString().isEmpty())) {
                // Parameter is not null nor empty, regardless of its mandatory flag value
                command.put(parameterName, parameter)
            }
            // Skipping non-mandatory, null or empty parameter
        }

        return true
    }

    fun isMandatory(mandatory: Set<String>?, parameterName: String): Boolean {
        // A null set makes every parameter optional.
        return if (mandatory != null) mandatory.contains(parameterName) else false
    }

    fun sendResponse(response: HttpServerResponse, result: JsonObject?, command: JsonObject) {
        if (result != null) {
            val reply = JsonObject()
            // Missing args become an empty array, which also fills the placeholders of the default
            // success message.
            val args = result.getJsonArray(JsonMsgLabel.args.name, JsonArray())
            // Each of key, message and code falls back to the success value, so a result without a
            // status reads as success.
            reply.put(
                    JsonMsgLabel.key.name, result.getString(
                    JsonMsgLabel.key.name,
                    PcrfErrorCode.success.key
            ))
            reply.put(
                    JsonMsgLabel.message.name, result.getString(
                    JsonMsgLabel.message.name,
                    PcrfErrorCode.success.getMsg(
                            null,
                            args.toList().toTypedArray()
                    )
            ))
            reply.put(
                    JsonMsgLabel.code.name, result.getInteger(
                    JsonMsgLabel.code.name,
                    PcrfErrorCode.success.code
            ))
            reply.put(JsonMsgLabel.args.name, args)

            @Suppress("DEPRECATION")
            if (response.putHeader(
                    HttpHeaders.CONTENT_TYPE,
                    "application/json; charset=utf-8"
                ).end(reply.encode()) != null
            ) {
                return
            }
        }

        // The error message embeds the whole encoded command, so the log and the reply show the
        // parameters that produced the null result.
        val errorResponse = PcrfJsonTools.checkJsonMessage(Throwable("Command resulted in null: ${command.encode()}"))
        logger.error(errorResponse.encode())
        response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json").end(errorResponse.encode())
    }
}
