/*
 * A verticle on a local-only event bus address, so only senders in the same JVM reach it. It
 * answers the lruSsid command with the full contents of the Hazelcast map "mysqlSsid". Like the
 * command verticle, it binds the map from the first running Hazelcast instance before registering
 * its consumer. It uses the reactivex Vert.x wrappers for the verticle and message types. Any
 * other command fails with unexpectedCommand.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import com.hazelcast.core.Hazelcast
import com.hazelcast.map.IMap
import io.vertx.core.AsyncResult
import io.vertx.core.Promise
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.core.eventbus.Message
import org.apache.logging.log4j.LogManager
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue
import org.cyberix.softwlc.pcrf.tools.JsonCollector

class AcctDbStoreVerticleLocal : AbstractVerticle() {
    private val logger = LogManager.getLogger(AcctDbStoreVerticleLocal::class.java)
    private lateinit var mysqlSsidMap: IMap<SsidKey, SsidValue>

    override fun start(startPromise: Promise<Void>) {
        // Throws if no Hazelcast instance is running yet in this JVM.
        val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()
        mysqlSsidMap = hazelcast.getMap<SsidKey, SsidValue>("mysqlSsid")
        vertx.eventBus().localConsumer<JsonObject>("acct.db.store.verticle.local", ::processLocal)
            .completionHandler { e: AsyncResult<Void?> ->
                if (e.succeeded()) {
                    // Logged at error level on a successful start.
                    logger.error("Started. Version: " + this.javaClass.getPackage().implementationVersion)
                    startPromise.complete()
                } else {
                    logger.error("Error while open consumer acct.db.store.verticle.local", e.cause())
                    startPromise.fail(e.cause())
                }
            }
    }

    private fun processLocal(message: Message<JsonObject>) {
        val request: JsonObject = message.body()
        val commandStr = request.getString(JsonMsgLabel.command.name)
        if (commandStr == PcrfCommand.lruSsid.name) {
            getLruSsid(message)
        } else {
            val reply = JsonObject()
            PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unexpectedCommand, commandStr, "acct.db.store.verticle.local")
            logger.error(reply.encodePrettily())
            message.fail(PcrfErrorCode.unexpectedCommand.code, reply.encode())
        }
    }

    /**
     * Returns every map entry in the order the entry set yields them, with no sorting or limit. On
     * success, the reply holds a success status, "amount" and "data".
     */
    private fun getLruSsid(message: Message<JsonObject>) {
        try {
            val reply = JsonObject()
            PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success)

            // Each entry becomes its value's toKeyJson(key) form, and JsonCollector gathers them
            // into one array. An empty map gives amount 0 and an empty array.
            val array: JsonArray = mysqlSsidMap.entries.stream()
                .map { e: Map.Entry<SsidKey, SsidValue> -> e.value.toKeyJson(e.key) }
                .collect(JsonCollector())

            // "amount" is always the array's size, so it matches the number of items in "data".
            reply.put(JsonMsgLabel.amount.name, array.size()).put(JsonMsgLabel.data.name, array)
            message.reply(reply)
        } catch (exc: Exception) {
            logger.error("Error", exc)
            // Every exception becomes failure code 1 with the exception message, which may be
            // null.
            message.fail(1, exc.message)
        }
    }
}
