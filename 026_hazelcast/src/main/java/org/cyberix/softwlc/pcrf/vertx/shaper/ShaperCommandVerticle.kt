/*
 * Keeps the SSID and shaper caches in step with change notices, and serves lookups of a single
 * shaper. Both event-bus addresses feed the same handler, which parses the command name and turns
 * it into a Future. That Future comes from evicting SSID keys here, or from evicting or loading
 * through the shared ShaperCached, which must already be started. Each message gets exactly one
 * reply: shaperGet replies from its own success handler, and every other command replies once its
 * Future completes.
 */
package org.cyberix.softwlc.pcrf.vertx.shaper

import com.hazelcast.core.Hazelcast
import com.hazelcast.map.IMap
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.core.eventbus.Message
import java.util.concurrent.Callable
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidLinkKey
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue

/**
 * Change notices of SSIDs and shapers (from the NBI, on "shaper.verticle.json") drop the cached
 * entries they make stale; "shaper.verticle.local" shows and evicts one shaper.
 */
class ShaperCommandVerticle(private val shaper: ShaperCached) : AbstractVerticle() {

    private lateinit var logger: Logger
    private lateinit var ssidMap: IMap<SsidKey, SsidValue>
    private lateinit var ssidLinkMap: IMap<SsidLinkKey, String>

    override fun start(startPromise: Promise<Void>) {
        logger = LogManager.getLogger(ShaperCommandVerticle::class.java)
        val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()
        // These are the same Hazelcast map names that ShaperCached reads, so evicting here forces
        // fresh SSID values on its next lookup.
        ssidMap = hazelcast.getMap("mysqlSsid")
        ssidLinkMap = hazelcast.getMap("mysqlSsidLink")
        // Both consumers use processMessage, so every command is accepted on either address.
        val json = vertx.eventBus().consumer<JsonObject>("shaper.verticle.json", this::processMessage)
        val local = vertx.eventBus().consumer<JsonObject>("shaper.verticle.local", this::processMessage)
        // start completes only after both consumer registrations have finished, and fails if
        // either one fails.
        json.rxCompletionHandler().andThen(local.rxCompletionHandler()).subscribe({
            logger.error("Started. Version: ${ShaperCommandVerticle::class.java.`package`.implementationVersion}")
            startPromise.complete()
        }, startPromise::fail)
    }

    private fun processMessage(message: Message<JsonObject>) {
        val body = message.body()
        val command = try {
            // A missing command becomes "", and both "" and an unknown name make valueOf throw,
            // which produces an unknownCommand reply.
            PcrfCommand.valueOf(body.getString(JsonMsgLabel.command.name, ""))
        } catch (e: IllegalArgumentException) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.unknownCommand, message, e, logger, body.getString(JsonMsgLabel.command.name))
            return
        }
        val apDomain = body.getString(JsonMsgLabel.ap_domain.name)
        val name = body.getString(JsonMsgLabel.name.name)
        val result: Future<*> = when (command) {
            PcrfCommand.ssidChanged -> evictSsid(body.getString(JsonMsgLabel.ssid_name.name),
                body.getString(JsonMsgLabel.ssid_domain.name), apDomain)
            // Evicting by ap_domain also drops the cached shapers of its subdomains, because
            // evictShaper matches by suffix.
            PcrfCommand.shaperChanged, PcrfCommand.shaperInserted, PcrfCommand.shaperDeleted -> shaper.evictShaper(apDomain)
            PcrfCommand.shaperEvictLocal, PcrfCommand.shaperEvict -> shaper.evictShaper(name)
            // shaperGet replies here on success: with the data when the shaper exists, or with
            // invalidValue when no level of the domain has one.
            PcrfCommand.shaperGet -> shaper.loadShaper(name).onSuccess {
                if (it == null) {
                    PcrfJsonTools.replyRxFail(PcrfErrorCode.invalidValue, message, null, logger, JsonMsgLabel.name.name, name)
                } else {
                    message.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.success).put(JsonMsgLabel.data.name, it))
                }
            }
            else -> {
                // Returning here keeps the generic completion reply below from sending a second
                // answer to the same message.
                PcrfJsonTools.replyRxFail(PcrfErrorCode.unexpectedCommand, message, null, logger, command.name, "shaper.verticle")
                return
            }
        }
        // Any failure, shaperGet included, is answered with internalServerError. Evict commands
        // reply with plain success, without the eviction count.
        result.onComplete {
            when {
                it.failed() -> PcrfJsonTools.replyRxFail(PcrfErrorCode.internalServerError, message, it.cause(), logger, it.cause().message)
                command != PcrfCommand.shaperGet -> PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
            }
        }
    }

    /** Evicts the SSID (of every AP domain when none is named) and its links to the NAS. */
    private fun evictSsid(ssid: String, domain: String, apDomain: String?): Future<Int> =
        vertx.delegate.executeBlocking(Callable {
            // A null apDomain matches every AP domain of the SSID. The whole key set is scanned,
            // which is why this runs blocking.
            val keys = ssidMap.keys.filter { it.ssid == ssid && it.domain == domain && (apDomain == null || it.apDomain == apDomain) }
            keys.forEach { ssidMap.evict(it) }
            // Links are matched by SSID name only, so links of a same-named SSID in another domain
            // are evicted too.
            val links = ssidLinkMap.keys.filter { it.ssidName == ssid }
            links.forEach { ssidLinkMap.evict(it) }
            logger.debug("Evicted SSID {} and links {}", keys, links)
            // The count covers only the evicted SSID keys, not the links.
            keys.size
        })
}
