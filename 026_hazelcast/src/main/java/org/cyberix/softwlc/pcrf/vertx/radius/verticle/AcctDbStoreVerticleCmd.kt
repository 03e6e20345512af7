/*
 * A Vert.x verticle that takes cluster-wide event bus commands to evict SSID entries from the
 * Hazelcast map "mysqlSsid". start attaches to the first Hazelcast instance already running in
 * this JVM and binds the map before registering the consumer, because message handling uses that
 * map. processMessage sends evictSsid to its handler and fails every other command with
 * unexpectedCommand. An eviction that has ap_domain removes one key. Without it, every key
 * matching the SSID name and domain is evicted.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import com.hazelcast.core.Hazelcast
import com.hazelcast.map.IMap
import io.vertx.core.AbstractVerticle
import io.vertx.core.AsyncResult
import io.vertx.core.Promise
import io.vertx.core.eventbus.Message
import io.vertx.core.json.JsonObject
import org.apache.logging.log4j.LogManager
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue

class AcctDbStoreVerticleCmd : AbstractVerticle() {


    private val logger = LogManager.getLogger(AcctDbStoreVerticleCmd::class.java)
    /**
     * Set in start before the consumer is registered, so no message can arrive while it is
     * uninitialized.
     */
    private lateinit var mysqlSsidMap: IMap<SsidKey, SsidValue>

    override fun start(startPromise: Promise<Void>) {
        // iterator().next() throws if no Hazelcast instance exists yet, so one must be started
        // before this verticle is deployed.
        val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()
        mysqlSsidMap = hazelcast.getMap<SsidKey, SsidValue>("mysqlSsid")
        vertx.eventBus().consumer<JsonObject>("acct.db.store.verticle.cmd", ::processMessage)
            .completionHandler { e: AsyncResult<Void?> ->
                if (e.succeeded()) {
                    // The startup message is logged at error level even though start succeeded.
                    logger.error("Started. Version: " + this.javaClass.getPackage().implementationVersion)
                    startPromise.complete()
                } else {
                    logger.error("Error while open consumer acct.db.store.verticle.cmd", e.cause())
                    startPromise.fail(e.cause())
                }
            }
    }

    private fun processMessage(message: Message<JsonObject>) {
        val request: JsonObject = message.body()
        val commandStr = request.getString(JsonMsgLabel.command.name)
        if (commandStr == PcrfCommand.evictSsid.name) {
            evictSsid(message)
        } else {
            val reply = JsonObject()
            PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unexpectedCommand, commandStr, "acct.db.store.verticle.cmd")
            logger.error(reply.encodePrettily())
            message.fail(PcrfErrorCode.unexpectedCommand.code, reply.encode())
        }
    }

    /**
     * Runs block only when both the SSID name and the domain are non-null. Otherwise it replies
     * with mandatoryParamNotFound and never calls block.
     */
    private inline fun ifNotNull(
        message: Message<JsonObject>,
        ssidName: String?,
        ssidDomain: String?,
        block: (String, String) -> Unit
    ) {
        if (ssidName != null && ssidDomain != null) {
            block(ssidName, ssidDomain)
        } else {
            PcrfJsonTools.replyFail(
                PcrfErrorCode.mandatoryParamNotFound,
                message,
                null,
                logger,
                "ssidName or ssidDomain not found"
            )
        }
    }

    private fun evictSsid(message: Message<JsonObject>) {
        val bodyJson = message.body()
        ifNotNull(
            message,
            bodyJson.getString(JsonMsgLabel.ssid_name.name),
            bodyJson.getString(JsonMsgLabel.ssid_domain.name)
        ) { ssidName, ssidDomain ->
            try {
                val apDomain = bodyJson.getString(JsonMsgLabel.ap_domain.name)

                // If apDomain is provided, it is possible to evict a single key
                if (apDomain != null) {
                    // Evicts only the exact key, made of name, domain and AP domain.
                    mysqlSsidMap.evict(SsidKey(ssidName, ssidDomain, apDomain))
                } else {
                    // Otherwise, evict all values with specified ssid and ssidDomain
                    mysqlSsidMap.entries
                        .filter {
                            it.key.domain == ssidDomain && it.key.ssid == ssidName
                        }
                        .forEach {
                            mysqlSsidMap.evict(it.key)
                        }
                }

                // Success is replied even when no key matched, because the results of evict are
                // not checked.
                PcrfJsonTools.replyOk(message, PcrfErrorCode.success)
            } catch (exc: Exception) {
                logger.error("Error", exc)
            }
        }
    }
}
