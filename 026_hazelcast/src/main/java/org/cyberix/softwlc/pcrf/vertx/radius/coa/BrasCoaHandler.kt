/*
 * Sends one RADIUS CoA-style request to a BRAS and reports the outcome on two channels:
 * replyPromise, set through setParams, and the resultHandler passed to handle. Subclasses supply
 * the packet through buildRequest, the command through getCoaCmd and the final status through
 * fillResult. handle dispatches on what buildRequest returns. A JsonObject fails the promise, and
 * an AccountingRequest is sent through RadiusClientAsync, with the reply parsed by
 * processResponse. Anything else, or any exception, goes through processError. In every path the
 * resultHandler receives a succeeded future carrying the result JSON, and metrics on
 * BrasCoaExecutorVerticle are updated.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.coa

import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.core.Promise
import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject
import io.vertx.ext.radius.client.impl.RadiusClientAsync
import java.net.InetAddress
import java.time.LocalDateTime
import net.jradius.packet.AccountingRequest
import net.jradius.packet.CoAACK
import net.jradius.packet.DisconnectACK
import net.jradius.packet.RadiusPacket
import net.jradius.packet.RadiusRequest
import net.jradius.packet.RadiusResponse
import net.jradius.packet.attribute.RadiusAttribute
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.mysql.NasValue
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.BrasCoaExecutorVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.RadiusVerticle

abstract class BrasCoaHandler(val vertx: Vertx) {
    protected var logger = LogManager.getLogger(BrasCoaHandler::class.java)
    protected var port = 0
    protected lateinit var secret : String
    /**
     * Passed unchanged as the timeout argument of sendReceive.
     */
    private var timeouts = 0
    /**
     * Total tries, so sendReceive receives one less; for example, 3 here passes 2.
     */
    private var attempts = 0
    abstract fun getCoaCmd(): CoaCmd
    lateinit var replyPromise : Promise<JsonObject>
    lateinit var messageBody : JsonObject
    lateinit var addr : InetAddress
    protected lateinit var nas : NasValue

    /**
     * Must be called before handle, because handle and its helpers read these lateinit fields.
     */
    fun setParams(promise: Promise<JsonObject>, messageBody : JsonObject, addr: InetAddress, port : Int, secret : String,
                  timeouts : Int, attempts : Int, nas : NasValue) {
        this.replyPromise = promise
        this.messageBody = messageBody
        this.addr = addr
        this.port = port
        this.secret = secret
        this.timeouts = timeouts
        this.attempts = attempts
        this.nas = nas
    }

    /**
     * Hook run after the failure result has already been delivered to the resultHandler.
     */
    protected open fun postProcessException(exception : Exception) { }

    /**
     * Returning a JsonObject marks a build failure whose "message" field becomes the promise
     * failure. An AccountingRequest is sent, and any other value, including null, is reported as
     * an unknown result.
     */
    abstract fun buildRequest(messageBody : JsonObject, logger : Logger) : Any?
    abstract fun fillResult(json: JsonObject, status: PcrfErrorCode) : PcrfErrorCode
    @Suppress("MemberVisibilityCanBePrivate")
    open fun getDefaultSuccess(): PcrfErrorCode = PcrfErrorCode.success

    /**
     * Takes the first Cisco-AVPair whose text PcrfErrorCode.parse recognises and writes its key,
     * code and status into json. If none matches, the packet's attribute list is recorded under
     * unknownCoaResponseStatus.
     */
    open fun processResponse(json: JsonObject, packet : RadiusResponse) : PcrfErrorCode {
        logger.info(packet)
        packet.attributes?.let {
            for (ra : RadiusAttribute in it.attributeList) {
                if (ra.attributeName != null && ra.value != null) {
                    if (ra.attributeName == "Cisco-AVPair") {
                        val value = ra.value.toString()
                        PcrfErrorCode.parse(value)?.let { err ->
                            json.put(JsonMsgLabel.key.name, err.key)
                            json.put(JsonMsgLabel.code.name, err.code)
                            PcrfJsonTools.appendStatus(json, err)
                            return err
                        }
                    }
                }
            }
        }
        PcrfJsonTools.appendStatus(json, PcrfErrorCode.unknownCoaResponseStatus, packet.attributes.attributeList)
        return PcrfErrorCode.unknownCoaResponseStatus
    }

    fun handle(resultHandler: Handler<AsyncResult<JsonObject>>) {

        try {
            logger.debug("Try to send CoA to $addr:$port")

            when (val obj = buildRequest(messageBody, logger)) {
                is JsonObject -> processJsonCase(replyPromise, resultHandler, obj)
                is AccountingRequest -> processAccountingRequestCase(replyPromise, resultHandler, obj)
                else -> {
                    logger.info("Unknown result for ${this.javaClass.name}: $obj")
                    val result = processError("Unknown result class obj = $obj from ${this.javaClass.name}",PcrfErrorCode.coaRequestFailed)
                    resultHandler.handle(Future.succeededFuture(result))
                }
            }
        } catch (e: Exception) {
            // Exceptions from buildRequest or from the send setup land here, and the error result
            // is reported, not rethrown.
            logger.info(e.message)
            val result = processError(e, PcrfErrorCode.coaRequestFailed)
            resultHandler.handle(Future.succeededFuture(result))
            postProcessException(e)
        }
    }

    /**
     * Always counts an error metric and settles replyPromise. An Exception fails it with the
     * encoded JSON, while a String or any other value completes it normally with an error status
     * built from the target address.
     */
    private fun processError(any : Any = "Coa request failed", code : PcrfErrorCode) : JsonObject {
        val result = JsonObject()
        BrasCoaExecutorVerticle.metrics.typeError(getCoaCmd())
        result.put(JsonMsgLabel.complete_date.name, LocalDateTime.now().toString())
        if (any is Exception) {
            result.mergeIn(PcrfJsonTools.appendStatus(messageBody,code, any, any.message))
            replyPromise.fail(result.encode())
        } else if (any is String) {
            result.mergeIn(PcrfJsonTools.appendStatus(messageBody,code, addr.hostAddress, any))
            replyPromise.complete(result)
        } else {
            result.mergeIn(PcrfJsonTools.appendStatus(messageBody,code, addr.hostAddress))
            replyPromise.complete(result)
        }
        return result
    }

    /**
     * The builder's JSON becomes the result as is. The promise fails with only its message string,
     * yet the handler still gets a succeeded future.
     */
    private fun processJsonCase(resultRequest : Promise<JsonObject>,
                        resultHandler: Handler<AsyncResult<JsonObject>>, json: JsonObject) {
        val result = JsonObject()
        BrasCoaExecutorVerticle.metrics.typeError(getCoaCmd())
        result.mergeIn(json)
        result.put(JsonMsgLabel.complete_date.name, LocalDateTime.now().toString())
        resultRequest.fail(json.getString(JsonMsgLabel.message.name))
        resultHandler.handle(Future.succeededFuture(result))
    }

    private fun processAccountingRequestCase(request: Promise<JsonObject>,
                                             resultHandler: Handler<AsyncResult<JsonObject>>,
                                             coa: AccountingRequest) {
        val radiusClient = RadiusClientAsync(vertx, addr.hostAddress, secret, 1812, port)
        // The copy is used only for the size check, and the original coa is what gets sent.
        val copy = AccountingRequest()
        copy.addAttributes(coa.attributes)
        if (!RadiusVerticle.validatePacketSize(copy as RadiusPacket, secret)) {
            logger.info("Buffer overflow error, AccountRequest: $copy")
            val result = processError("Buffer overflow error", PcrfErrorCode.coaRequestFailed)
            resultHandler.handle(Future.succeededFuture(result))
            // The client is closed here because this early return skips the close inside the send
            // callback.
            radiusClient.close { }
            return
        }
        logger.debug("Send CoA to ${addr.hostAddress}: $coa")
        BrasCoaExecutorVerticle.metrics.coaRequestSend()
        radiusClient.sendReceive(coa as RadiusRequest, attempts - 1, timeouts) {
            res ->
            BrasCoaExecutorVerticle.metrics.coaResponseReceived()
            // The response is read only once the client has closed. res.result() is null when the
            // exchange failed, which handleResponse treats as no response.
            radiusClient.close {
                val response = res.result()
                handleResponse(request, response, resultHandler)
            }
        }
    }

    private fun handleResponse(request: Promise<JsonObject>, response : RadiusResponse?, resultHandler: Handler<AsyncResult<JsonObject>>) {
        var result = JsonObject()
        response?.let {
            logger.debug(it)
            val status = processResponse(result, it)
            result.put(JsonMsgLabel.complete_date.name, LocalDateTime.now().toString())
            // Only CoA and Disconnect ACKs count as processed. The status from processResponse is
            // still passed to fillResult for any other reply.
            when (it) {
                is CoAACK, is DisconnectACK -> BrasCoaExecutorVerticle.metrics.typeProcessed(getCoaCmd())
                else -> BrasCoaExecutorVerticle.metrics.typeError(getCoaCmd())
            }
            fillResult(result, status)
            request.complete(result)
            } ?: run {
                logger.info("No Coa Response")
                result = processError("No Coa Response", PcrfErrorCode.noCoaResponse)
        }
        // Both branches end here, so the handler is called once, with a succeeded future, whether
        // a reply came or not.
        resultHandler.handle(Future.succeededFuture(result))
    }
}
