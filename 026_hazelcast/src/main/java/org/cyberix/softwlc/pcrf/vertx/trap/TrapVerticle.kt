/*
 * Event-bus verticle that listens on trap.verticle.cmd and accepts only the trapApExists command.
 * It turns that command into a checkMacSubnet request to subnets.verticle and relays the answer
 * back to the original sender. Deployment completes only after the consumer is registered, and any
 * other command is rejected with unexpectedCommand.
 */
package org.cyberix.softwlc.pcrf.vertx.trap

import io.vertx.core.AbstractVerticle
import io.vertx.core.Promise
import io.vertx.core.eventbus.Message
import io.vertx.core.json.JsonObject
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode

class TrapVerticle : AbstractVerticle() {
    private val logger: Logger = LogManager.getLogger(TrapVerticle::class.java)

    override fun start(startPromise: Promise<Void>) {
        // The start promise is completed or failed only inside the completion handler, so
        // deployment waits for the consumer registration to finish.
        vertx.eventBus().consumer<JsonObject>("trap.verticle.cmd", this::processMessage)
                .completionHandler { e->
                    if (e.succeeded()) {
                        logger.error("Started. Version: ${this::class.java.`package`.implementationVersion}")
                        startPromise.complete()
                    } else {
                        logger.error("Error while open consumer trap.verticle.cmd", e.cause())
                        startPromise.fail(e.cause())
                    }
                }
    }

    private fun processMessage(message: Message<JsonObject>) {
        val request = message.body()

        // A missing command field yields null, which matches no branch and falls through to the
        // unexpectedCommand reply.
        when (val commandStr = request.getString(JsonMsgLabel.command.name)) {
            PcrfCommand.trapApExists.name -> trapApExists(message)
            else -> {
                val reply = JsonObject()
                PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unexpectedCommand,
                     commandStr, "trap.verticle.cmd")

                logger.error(reply.encodePrettily())
                // The failure code is the error code's numeric value and the message is the
                // encoded status JSON, so the sender's ReplyException carries both.
                message.fail(PcrfErrorCode.unexpectedCommand.code, reply.encode())
            }
        }
    }

    private fun trapApExists(message: Message<JsonObject>) {
        // A null body or a missing data object becomes an empty request instead of failing here.
        val trap = message.body()?.getJsonObject(JsonMsgLabel.data.name) ?: JsonObject()

        // The data fields are merged first and command is put afterwards, so any command key
        // inside data is overwritten with checkMacSubnet.
        val request = JsonObject()
                .mergeIn(trap)
                .put(JsonMsgLabel.command.name, PcrfCommand.checkMacSubnet.name)

        logger.debug("Send $request")

        vertx.eventBus().request<Any>("subnets.verticle", request) {
            if (it.succeeded()) {
                message.reply(it.result().body())
            } else {
                // The original message is passed, so the failure goes to the trap sender rather
                // than to subnets.verticle.
                PcrfJsonTools.replyFail(PcrfErrorCode.subnetCheckError, message, it.cause(), logger)
            }
        }
    }
}
