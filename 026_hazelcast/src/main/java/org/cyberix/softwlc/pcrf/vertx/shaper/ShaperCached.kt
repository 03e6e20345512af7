/*
 * Caches the merged shapers of AP domains and turns one shaper into Cisco-AVPair strings. start
 * must run first: it binds the Hazelcast maps "shapers" and "mysqlSsid" and the shared EMS JDBC
 * client that every other method uses. loadShaper and evictShaper work on the shaper cache alone.
 * fillAttributes builds the office lines, looks up each SSID of the shaper in "mysqlSsid"
 * concurrently and appends per-VLAN lines in the shaper's SSID order. For a positive node, it also
 * starts background work: it looks up the BRAS ESRs of the AP domain over EMS and asks the subnets
 * verticle to create a GRE subnet for each one.
 */
package org.cyberix.softwlc.pcrf.vertx.shaper

import com.hazelcast.core.Hazelcast
import com.hazelcast.map.IMap
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.AbstractVerticle
import java.util.concurrent.Callable
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import io.vertx.core.json.JsonArray
import io.vertx.reactivex.ext.jdbc.JDBCClient
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.cisco.CiscoAvPairPrefix
import org.cyberix.softwlc.pcrf.common.ems.EsrObj
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.common.subnet.SubnetType
import org.cyberix.softwlc.pcrf.common.utils.EmsTreeStorageToolsVersion2
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.hazelcast.shaper.ShaperValue
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue
import org.cyberix.softwlc.pcrf.hazelcast.wireless.TrafficMode
import org.cyberix.softwlc.pcrf.hazelcast.wireless.VapStatus
import org.cyberix.softwlc.pcrf.vertx.tools.MongoTools

/**
 * The shapers of the AP domains, cached in the Hazelcast map "shapers" (ShaperLoader merges the
 * shapers of a domain and its parents). Shared by the shaper command and RADIUS verticles.
 */
class ShaperCached : AbstractVerticle(), IShaperCommon {

    private lateinit var logger: Logger
    /**
     * These lateinit maps and the client are set only in start, so calling any method before the
     * verticle has started throws UninitializedPropertyAccessException.
     */
    private lateinit var shaperMap: IMap<String, ShaperValue>
    private lateinit var mysqlSsidMap: IMap<SsidKey, SsidValue>
    private lateinit var emsClient: JDBCClient

    override fun start(startPromise: Promise<Void>) {
        logger = LogManager.getLogger(ShaperCached::class.java)
        // Takes the first Hazelcast instance running in this JVM; next() throws
        // NoSuchElementException if no instance has been started yet.
        val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()
        shaperMap = hazelcast.getMap(SHAPER_MAP)
        mysqlSsidMap = hazelcast.getMap("mysqlSsid")
        // The EMS database settings come from the "sql.ems" config entry, falling back to
        // DbConst.EMS_DB_DEFAULT when that entry is absent.
        emsClient = MySqlClientFactoryVersion2.createShared(vertx, config().getJsonObject("sql.ems", DbConst.EMS_DB_DEFAULT), "sql.ems")
        startPromise.complete()
    }

    /** The merged shaper of the domain, or null when no level of it has one. */
    override fun loadShaper(domain: String): Future<JsonObject?> {
        val promise = Promise.promise<JsonObject?>()
        // A domain missing from the map gives a null value, which completes the future with null
        // rather than failing it; only an exception from the map fails it.
        shaperMap.getAsync(domain).whenComplete { shaper, t ->
            if (t != null) promise.fail(t) else promise.complete(shaper?.toJson())
        }
        return promise.future()
    }

    /** Evicts the cached shapers of the domain and of its subdomains, which merge it; gives how many. */
    override fun evictShaper(domain: String): Future<Int> = vertx.delegate.executeBlocking(Callable {
        // Reading keys fetches every key of the distributed map, so this runs in executeBlocking.
        // The dot in the suffix test matters: evicting "b.c" also evicts "a.b.c" but not "ab.c".
        val keys = shaperMap.keys.filter { it == domain || it.endsWith(".$domain") }
        // evict drops only the cached entry, so the next get of that key loads and merges the
        // shaper again.
        keys.forEach { shaperMap.evict(it) }
        logger.debug("Evicted shapers {}", keys)
        keys.size
    })

    /**
     * "office:name=<ap_domain>", "office:<rates>" when set, then for each SSID of the shaper that is
     * tunnelled and up, per VLAN: its rates, its bridge location (else the SSID name, with the
     * switch community flag) and, for a positive node, its GRE location NODE.<node>.<vlan>, whose
     * subnets are created behind the BRAS ESRs of the AP domain (tree_obj_domain).
     */
    override fun fillAttributes(shaper: JsonObject, node: Int): Future<JsonArray> {
        val summary = JsonArray().add("office:" + CiscoAvPairPrefix.name.getMsg(shaper.getString(JsonMsgLabel.ap_domain.name)))
        // An empty rate string means the shaper sets no rates, so no second office line is added.
        buildShaperString(shaper).takeIf { it.isNotEmpty() }?.let { summary.add("office:$it") }
        val ssids = shaper.getJsonObject(JsonMsgLabel.ssid_shaper_list.name) ?: JsonObject()
        // SSIDs whose ssid_domain is null or empty are skipped and get no attributes.
        val futures = ssids.fieldNames().filter { !ssids.getJsonObject(it).getString(JsonMsgLabel.ssid_domain.name).isNullOrEmpty() }.map { name ->
            val ssidName = MongoTools.unescape(name)
            val ssidShaper = ssids.getJsonObject(name)
            val ssidDomain = ssidShaper.getString(JsonMsgLabel.ssid_domain.name)
            // An SSID missing from the cache, or failing in its lookup or mapping, yields an empty
            // array. The failure is logged, and one bad SSID does not fail the whole answer.
            Future.fromCompletionStage(mysqlSsidMap.getAsync(SsidKey(ssidName, ssidDomain)))
                .map { ssid -> if (ssid == null) JsonArray() else ssidAttributes(shaper, ssidShaper, ssidName, ssidDomain, ssid, node) }
                .otherwise { logger.error("SSID {}@{} not loaded", ssidName, ssidDomain, it); JsonArray() }
        }
        // The results are appended by index in futures order, so SSID blocks keep the shaper's
        // field order whatever order the lookups finish in.
        return Future.all(futures).map { all ->
            futures.indices.forEach { summary.addAll(all.resultAt<JsonArray>(it)) }
            summary
        }
    }

    private fun ssidAttributes(shaper: JsonObject, ssidShaper: JsonObject, ssidName: String, ssidDomain: String,
                               ssid: SsidValue, node: Int): JsonArray {
        val array = JsonArray()
        // An SSID that is locally switched or whose VAP is down contributes nothing.
        if (TrafficMode.local.number == ssid.tunnelMode || VapStatus.down.number == ssid.vapStatus) return array
        val vlans = ssid.vlans
        // A VLAN list that is null or fails PcrfConst.VLAN_REG is logged, and the SSID gets no
        // attributes.
        if (vlans == null || !PcrfConst.VLAN_REG.matcher(vlans).matches()) {
            logger.error(PcrfErrorCode.invalidVlanValue.getMsg(null, vlans, ssidName, ssidDomain))
            return array
        }
        // Each VLAN gets its own lines, all starting "vlan:<id>;". For example, "10,20" produces
        // two groups, one for VLAN 10 and one for VLAN 20.
        for (vlan in vlans.split(',').map { it.toInt() }) {
            val vlanId = "vlan:" + CiscoAvPairPrefix.id.getMsg(vlan) + ';'
            buildShaperString(ssidShaper).takeIf { it.isNotEmpty() }?.let { array.add(vlanId + it) }
            // Both a null and an empty bridge location fall back to the SSID name.
            val bridge = ssid.bridgeLocation?.takeIf { it.isNotEmpty() } ?: ssidName
            array.add(vlanId + CiscoAvPairPrefix.name.getMsg(bridge) +
                    if (ssid.isSwitchCommunity) ";" + CiscoAvPairPrefix.switchCommunity.getMsg(1) else "")
            if (node > 0) {
                // For example, node 3 and VLAN 10 give the location "NODE.3.10".
                val greLocation = "NODE.$node.$vlan"
                array.add(vlanId + CiscoAvPairPrefix.greLocation.getMsg(greLocation))
                // This is fire-and-forget: it runs for each VLAN on each request with a positive
                // node, and its outcome never changes the returned array. ShaperRadiusVerticle
                // sets tree_obj_domain before calling fillAttributes.
                createGreLocations(ssidName, ssidDomain, greLocation, shaper.getString(JsonMsgLabel.tree_obj_domain.name), ssid.portalName)
            }
        }
        return array
    }

    /** In the background: one subnet per BRAS ESR serving the AP domain. */
    private fun createGreLocations(ssid: String, ssidDomain: String, greLocation: String, apDomain: String?, portal: String?) {
        // Without an AP domain there are no ESRs to look up, so no subnet is requested.
        if (apDomain == null) return
        // The connection is closed inside the callback before the ESRs are used. A failure to get
        // the connection and a failed ESR lookup are both only logged.
        emsClient.rxGetConnection().subscribe({ conn ->
            EmsTreeStorageToolsVersion2.getEsrForDomain(apDomain, HashSet(), conn) { esrs ->
                conn.close()
                if (esrs.succeeded()) esrs.result()?.forEach {
                    // These subnets always use VRF "1". Each ESR is requested separately, and a
                    // failure is logged per ESR.
                    autoCreateGreLocation(ssid, ssidDomain, greLocation, apDomain, portal, "1", it)
                        .onFailure { t -> logger.error("Subnet {} not created", greLocation, t) }
                }
                else logger.error(PcrfErrorCode.mysqlStorageError.getMsg(null, "cyberix_ems", esrs.cause()?.message))
            }
        }, { logger.error(PcrfErrorCode.mysqlStorageError.getMsg(null, "cyberix_ems", it.message)) })
    }

    override fun autoCreateGreLocation(ssid: String?, ssidDomain: String?, greLocation: String?, treeObjDomain: String?,
                                       portalId: String?, vrf: String?, esr: EsrObj): Future<Unit> {
        // A non-BRAS ESR returns success without sending anything, so callers can pass every ESR
        // of a domain.
        if (!esr.isBras) return Future.succeededFuture()
        if (ssid == null || ssidDomain == null || greLocation == null || treeObjDomain == null)
            return Future.failedFuture("Incomplete parameters for auto-create subnet. SSID = {$ssid}/{$ssidDomain}, GRE = {$greLocation}")
        val subnet = JsonObject()
            .put(JsonMsgLabel.subnet_name.name, greLocation).put(JsonMsgLabel.location.name, greLocation)
            .put(JsonMsgLabel.nas_ip.name, esr.ip).put(JsonMsgLabel.subnet_type.name, SubnetType.AP_DYNAMIC.number)
            .put(JsonMsgLabel.ssid_name.name, ssid).put(JsonMsgLabel.user_domain.name, ssidDomain)
            .put(JsonMsgLabel.ap_domain.name, treeObjDomain).put(JsonMsgLabel.ap_id.name, greLocation)
            .put(JsonMsgLabel.vrf.name, vrf ?: "1")
        // portal_id is added only when it is non-empty, so an empty portal name is never sent.
        portalId?.takeIf { it.isNotEmpty() }?.let { subnet.put(JsonMsgLabel.portal_id.name, it) }
        val command = JsonObject().put(JsonMsgLabel.command.name, PcrfCommand.autoAddSubnet.name).put(JsonMsgLabel.subnet.name, subnet)
        logger.debug("Send command to create subnet {}", command)
        // This sends a request-reply on the event bus. mapEmpty discards the reply body, so the
        // caller learns only whether the request failed, for example by timeout, no handler or a
        // failure reply.
        return vertx.delegate.eventBus().request<JsonObject>(PcrfConst.SUBNETS_VERTICLE, command).mapEmpty()
    }

    /** average up, average down, peak up, peak down, those set, joined with ';'. */
    private fun buildShaperString(shaper: JsonObject): String = listOf(
        CiscoAvPairPrefix.shaperAverageUp to JsonMsgLabel.average_up, CiscoAvPairPrefix.shaperAverageDown to JsonMsgLabel.average_down,
        CiscoAvPairPrefix.shaperPeakUp to JsonMsgLabel.peak_up, CiscoAvPairPrefix.shaperPeakDown to JsonMsgLabel.peak_down
    ).mapNotNull { (prefix, label) -> shaper.getInteger(label.name)?.let { prefix.getMsg(it) } }.joinToString(";")

    companion object {
        const val SHAPER_MAP = "shapers"
    }
}
