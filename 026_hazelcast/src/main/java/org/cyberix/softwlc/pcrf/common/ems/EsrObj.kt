/*
 * Holds one ESR record and answers capability questions from its mode, cluster role and BRAS flag.
 * fromSql builds an instance from SQL rows. Columns 0 to 3 of the first row give id, name, type
 * and subtype. Columns 4 and 5 of every six-column row form property name and value pairs that
 * supply mode, cluster, BRAS flag and address. toJson writes the same fields back out under
 * message labels, and empty or malformed input yields the default instance instead of an error.
 */
package org.cyberix.softwlc.pcrf.common.ems

import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import java.util.stream.Collectors
import org.cyberix.softwlc.pcrf.common.ems.ClusterMode.Master
import org.cyberix.softwlc.pcrf.common.ems.ClusterMode.None
import org.cyberix.softwlc.pcrf.common.ems.EmsConst.ObjType.ESR
import org.cyberix.softwlc.pcrf.common.ems.EsrMode.Station
import org.cyberix.softwlc.pcrf.common.ems.EsrMode.StationCE
import org.cyberix.softwlc.pcrf.common.ems.EsrMode.StationL2
import org.cyberix.softwlc.pcrf.common.filters.CommonUrlUtils
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel

/**
 * Business logic object - ESR
 */

data class EsrObj(
        val id: Int = 0,
        val type: String = ESR.name,
        val subtype: String? = null,
        val name: String? = null,
        var domain: String? = null,
        val ip: String = "",
        val mode: EsrMode = Station,
        val cluster: ClusterMode = None,
        val isBras: Boolean = false
) {

    fun hasIp(): Boolean = CommonUrlUtils.checkIPv4(ip)

    /**
     * Same rule as isShaperUpdatable: StationL2 counts only when the ESR is a BRAS.
     */
    fun hasStation(): Boolean = when (mode) {
        Station, StationCE -> true
        StationL2 -> isBras
        else -> false
    }

    /**
     * True for a standalone ESR or a cluster master; any other cluster role gives false.
     */
    fun noneOrMaster(): Boolean = when (cluster) {
        Master, None -> true
        else -> false
    }

    /**
     * domain is the only mutable field, so the output reflects whatever value it holds at call
     * time.
     */
    fun toJson(): JsonObject = JsonObject().put(JsonMsgLabel.object_id.name, id)
            .put(JsonMsgLabel.object_type.name, type)
            .put(JsonMsgLabel.object_subtype.name, subtype)
            .put(JsonMsgLabel.object_name.name, name)
            .put(JsonMsgLabel.domain.name, domain)
            .put(JsonMsgLabel.ip_address.name, ip)
            .put(JsonMsgLabel.bras.name, isBras)
            .put(EmsConst.AccessProp.EsrMode.name, mode)
            .put(EmsConst.AccessProp.ClusterMode.name, cluster)

    override fun toString(): String {
        val sb = StringBuilder("EsrObj{")
        sb.append("id=").append(id)
        sb.append(", type='").append(type).append('\'')
        sb.append(", subtype='").append(subtype).append('\'')
        sb.append(", name='").append(name).append('\'')
        sb.append(", domain='").append(domain).append('\'')
        sb.append(", ip='").append(ip).append('\'')
        sb.append(", isBras=").append(isBras)
        sb.append(", mode=").append(mode)
        sb.append(", cluster=").append(cluster)
        sb.append('}')
        return sb.toString()
    }

    /**
     * Stricter than isDataTunnelCreatable, which accepts any Station whether or not it is a BRAS.
     */
    fun isLocationUpdatable(): Boolean = mode == Station && isBras

    fun isDataTunnelCreatable(): Boolean = mode == Station

    fun isShaperUpdatable(): Boolean = when (mode) {
        Station, StationCE -> true
        StationL2 -> isBras
        else -> false
    }

    companion object {

        /**
         * @return default EsrObj for empty or incorrect SQL-response, otherwise object
         */
        fun fromSql(list: List<JsonArray>?) = if (list.isNullOrEmpty()) {
            // A null or empty row list returns all defaults: id 0, type ESR, empty ip, Station
            // mode and None cluster.
            EsrObj()
        } else {
            val firstRow = list[0]
            // Only the first row's shape is checked here, so one short first row discards the
            // whole result even if later rows are complete.
            if (firstRow.isEmpty() || firstRow.size() != 6) EsrObj()
            else {

                // Cells of the wrong type fall back to defaults instead of failing, so id becomes
                // 0 and type becomes ESR.name.
                val id = if (firstRow.getValue(0) is Number) firstRow.getInteger(0) else 0
                val name = if (firstRow.getValue(1) is String) firstRow.getString(1) else null
                val type = if (firstRow.getValue(2) is String) firstRow.getString(2) else ESR.name
                val subtype = if (firstRow.getValue(3) is String) firstRow.getString(3) else null

                // property name (column 4) -> property value (column 5), first occurrence wins
                val map: Map<String, String> = list.stream()
                        .filter { it.size() == 6 }
                        .filter { it.getValue(4) is String && it.getValue(5) is String }
                        .collect(Collectors.toMap({ it.getString(4) }, { it.getString(5) }, { first, _ -> first }))


                // A property absent from every row yields null, and that null is passed on to
                // EsrMode.from and ClusterMode.from.
                fun getProp(prop: EmsConst.AccessProp) = map[prop.name]

                val mode: EsrMode = EsrMode.from(getProp(EmsConst.AccessProp.EsrMode))
                val cluster: ClusterMode = ClusterMode.from(getProp(EmsConst.AccessProp.ClusterMode))
                // String.toBoolean gives true only for "true" in any letter case, so a value such
                // as "1" gives false.
                val isBras: Boolean = getProp(EmsConst.AccessProp.BrasService)?.toBoolean() ?: false

                val pIp = getProp(EmsConst.AccessProp.IpAddress)
                val pNasIp = getProp(EmsConst.AccessProp.NasIpAddress)

                // A standalone ESR uses IpAddress, and any other cluster role uses NasIpAddress.
                // For example, a Master with only IpAddress set ends up with an empty ip.
                val ip: String? = if (None == cluster) pIp else pNasIp

                // domain is always left null here, since no SQL column supplies it.
                EsrObj(id, type, subtype, name, null, ip ?: "", mode, cluster, isBras)
            }
        }
    }


}
