/*
 * Answers shaper RADIUS requests that arrive as RadiusPacket messages on
 * PcrfConst.SHAPER_VERTICLE. Each request resolves to a domain, either through the "mysqlGeoObj"
 * map or directly from the request. The shared ShaperCached then loads the merged shaper and
 * builds its attribute values. Every request gets exactly one reply packet carrying the request's
 * identifier: Access-Accept with the values, or Access-Reject when no domain or shaper is found or
 * any step fails.
 */
package org.cyberix.softwlc.pcrf.vertx.shaper

import com.hazelcast.core.Hazelcast
import com.hazelcast.map.IMap
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonArray
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.core.eventbus.Message
import net.jradius.dictionary.Attr_NASPort
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair
import net.jradius.packet.AccessAccept
import net.jradius.packet.AccessReject
import net.jradius.packet.RadiusPacket
import org.apache.logging.log4j.LogManager
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.vertx.radius.VertxRadiusC

/**
 * shaper.verticle: an ip-shaper Access-Request names the AP by its address (User-Name, looked up in
 * the EMS geo objects), an office-shaper one by its domain (Cyberix-AP-Domain, else User-Name). The
 * merged shaper of that domain is answered as Access-Accept with one Cisco-AVPair per value of
 * ShaperCached.fillAttributes (GRE locations for the node in NAS-Port, when given); a domain
 * without shaper gets Access-Reject.
 */
class ShaperRadiusVerticle(private val shaper: ShaperCached) : AbstractVerticle() {
    private val logger = LogManager.getLogger(ShaperRadiusVerticle::class.java)
    private lateinit var geoObjectMap: IMap<String, String>

    override fun start(startPromise: Promise<Void>) {
        // This map resolves an AP address, taken from User-Name, to its AP domain.
        geoObjectMap = Hazelcast.getAllHazelcastInstances().iterator().next().getMap("mysqlGeoObj")
        vertx.eventBus().consumer<RadiusPacket>(PcrfConst.SHAPER_VERTICLE, ::process).rxCompletionHandler().subscribe({
            logger.error("Started. Version: ${javaClass.`package`.implementationVersion}")
            startPromise.complete()
        }, { startPromise.fail(it) })
    }

    private fun process(message: Message<RadiusPacket>) {
        val request = message.body()
        val json = PcrfJsonTools.parsePacketToJson(request, logger)
        val name = json.getString(JsonMsgLabel.user_name.name)
        val domain: Future<String?> = if (json.getString(JsonMsgLabel.subscriberCommand.name) == "ip-shaper") {
            // An ip-shaper request without a User-Name resolves to no domain and ends in
            // Access-Reject.
            if (name == null) Future.succeededFuture(null) else Future.fromCompletionStage(geoObjectMap.getAsync(name))
        } else {
            Future.succeededFuture(json.getString(JsonMsgLabel.ap_domain.name) ?: name)
        }
        // A missing or non-numeric NAS-Port gives node 0, which turns off GRE locations. For
        // example, NAS-Port 5 gives locations "NODE.5.<vlan>".
        val node = (request.attributes.get(Attr_NASPort.TYPE)?.value?.valueObject as? Number)?.toInt() ?: 0
        // A null at any step, whether no domain or no shaper, passes null along as a success,
        // which later becomes Access-Reject.
        domain.compose { d ->
            if (d == null) Future.succeededFuture<JsonArray?>(null)
            else shaper.loadShaper(d).compose { s ->
                if (s == null) Future.succeededFuture<JsonArray?>(null)
                else shaper.fillAttributes(s.put(JsonMsgLabel.tree_obj_domain.name, d), node).map { it as JsonArray? }
            }
        }.onComplete { res ->
            val values = if (res.succeeded()) res.result() else null
            val answer = if (values != null) {
                AccessAccept().apply { values.forEach { addAttribute(Attr_CiscoAVPair(it.toString())) } }
            } else {
                // Only real failures are logged; a missing domain or shaper is rejected without a
                // log entry.
                if (res.failed()) logger.error("Shaper of {} not loaded", name, res.cause())
                AccessReject()
            }
            // The identifier is copied from the request so the NAS can match this answer to the
            // request it sent.
            answer.identifier = request.identifier
            message.reply(answer, VertxRadiusC.RADIUS_DELIV)
        }
    }
}
