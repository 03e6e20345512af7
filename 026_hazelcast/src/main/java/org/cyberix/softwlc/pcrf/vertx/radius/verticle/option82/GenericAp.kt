/*
 * Holds one access point's option82, cell, NAS MAC and domain, with ordering by cell and
 * conversion to a JSON message.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.option82

import io.vertx.core.json.JsonObject
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel

data class GenericAp(
    val option82: String,
    val cell: String,
    val nasMac: String,
    val apDomain: String
) : Comparable<GenericAp> {
    /**
     * Only the cell is compared, so two points in the same cell compare as 0 even when equals()
     * says they differ.
     */
    override operator fun compareTo(other: GenericAp): Int {
        return this.cell.compareTo(other.cell)
    }

    fun toJson(): JsonObject {
        val jsonObject = JsonObject()
        jsonObject.put(JsonMsgLabel.cell.name, this.cell)
        jsonObject.put(JsonMsgLabel.option82.name, this.option82)
        jsonObject.put(JsonMsgLabel.nasMac.name, this.nasMac)
        jsonObject.put(JsonMsgLabel.ap_domain.name, this.apDomain)
        return jsonObject
    }
}
