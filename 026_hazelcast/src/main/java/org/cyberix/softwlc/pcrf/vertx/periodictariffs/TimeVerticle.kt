/*
 * Registers one event-bus consumer that accepts only getNextTime and replies with the next run of
 * a cron expression carried in the message. process rejects any other command with
 * unexpectedCommand, parses quota_cron with a Quartz parser kept for the verticle's lifetime, and
 * asks for the first execution after the current time in the system zone. A parse error, or a cron
 * with no later run (orElseThrow gives NoSuchElementException), is a RuntimeException and replies
 * invalidValue naming the field and the value.
 */
package org.cyberix.softwlc.pcrf.vertx.periodictariffs

import com.cronutils.model.CronType
import com.cronutils.model.definition.CronDefinitionBuilder
import com.cronutils.model.time.ExecutionTime
import com.cronutils.parser.CronParser
import io.vertx.core.Promise
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.core.eventbus.Message
import java.time.ZonedDateTime
import org.apache.logging.log4j.LogManager
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode

/**
 * time.veticle: getNextTime answers the next run of the Quartz cron expression quota_cron (as
 * CronObservable reads it) after now, as an ISO local date-time under quota_cron.
 */
class TimeVerticle : AbstractVerticle() {
    private val logger = LogManager.getLogger(TimeVerticle::class.java)
    private val parser = CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ))

    override fun start(startPromise: Promise<Void>) {
        vertx.eventBus().consumer<JsonObject>(PcrfConst.TIME_VERTICLE, ::process).rxCompletionHandler().subscribe({
            logger.error("Started. Version: ${javaClass.`package`.implementationVersion}")
            startPromise.complete()
        }, { startPromise.fail(it) })
    }

    private fun process(message: Message<JsonObject>) {
        val body = message.body()
        if (body.getString(JsonMsgLabel.command.name) != PcrfCommand.getNextTime.name) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.unexpectedCommand, message, null, logger,
                body.getString(JsonMsgLabel.command.name), PcrfConst.TIME_VERTICLE)
            return
        }
        val cron = body.getString(JsonMsgLabel.quota_cron.name)
        try {
            // orElseThrow without arguments throws NoSuchElementException, caught below like a
            // parse error.
            val next = ExecutionTime.forCron(parser.parse(cron)).nextExecution(ZonedDateTime.now()).orElseThrow()
            message.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.success)
                .put(JsonMsgLabel.quota_cron.name, next.toLocalDateTime().toString()))
        } catch (e: RuntimeException) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.invalidValue, message, e, logger, JsonMsgLabel.quota_cron.name, cron)
        }
    }
}
