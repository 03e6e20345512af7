package org.cyberix.softwlc.pcrf.vertx.shaper

import io.vertx.core.Future
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import org.cyberix.softwlc.pcrf.common.ems.EsrObj

/** The shaper of an AP domain and the Cisco-AVPair values that apply it. */
interface IShaperCommon {
    /** The office and per-SSID VLAN values of the shaper; GRE locations only for a positive node. */
    fun fillAttributes(shaper: JsonObject, node: Int): Future<JsonArray>

    /** Asks subnets.verticle to add the AP_DYNAMIC subnet of a GRE location behind a BRAS ESR. */
    fun autoCreateGreLocation(ssid: String?, ssidDomain: String?, greLocation: String?, treeObjDomain: String?,
                              portalId: String?, vrf: String?, esr: EsrObj): Future<Unit>

    fun loadShaper(domain: String): Future<JsonObject?>

    fun evictShaper(domain: String): Future<Int>
}
