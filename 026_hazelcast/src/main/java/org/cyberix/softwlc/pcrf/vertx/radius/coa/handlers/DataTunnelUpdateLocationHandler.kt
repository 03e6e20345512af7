/*
 * Builds a Cisco Data-Tunnel-Update-Location change-of-authorization request for an access point
 * and maps its status into a JSON message. The request carries the command AV pair, the NAS
 * address from the inherited addr, the access point as Framed-IP-Address and any extra AV pairs
 * listed in the body; fillResult words updated or not-updated outcomes with ap_ip and the NAS.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject

import net.jradius.dictionary.Attr_FramedIPAddress
import net.jradius.dictionary.Attr_NASIPAddress
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair
import net.jradius.packet.CoARequest

import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler

/**
 * CISCO Data-Tunnel-Update-Location
 */
class DataTunnelUpdateLocationHandler(
        vertx: Vertx
) : BrasCoaHandler(
        vertx = vertx
) {
    /**
     * Updated and not-updated codes both yield a message with ap_ip and the NAS; the two tunnel
     * configuration codes use the NAS alone; each of these, plus success and an unknown CoA
     * status, returns success, while other codes pass through.
     */
    override fun fillResult(json: JsonObject, status: PcrfErrorCode) : PcrfErrorCode = when (status) {
        PcrfErrorCode.dataTunnelUpdatedLocation,
        PcrfErrorCode.dataTunnelNotUpdateLocation -> {
            val nas = addr.hostAddress
            val apIp = messageBody.getString(JsonMsgLabel.ap_ip.name)
            json.put(JsonMsgLabel.message.name, status.getMsg(null, apIp, nas))
            PcrfJsonTools.appendArgs(json, apIp, nas)
            PcrfErrorCode.success
        }
        PcrfErrorCode.dataTunnelRadiusNotConfigured,
        PcrfErrorCode.dataTunnelBackupStatus -> {
            val nas = addr.hostAddress
            json.put(JsonMsgLabel.message.name, status.getMsg(null, nas))
            PcrfJsonTools.appendArgs(json, nas)
            PcrfErrorCode.success
        }
        PcrfErrorCode.success,
        PcrfErrorCode.unknownCoaResponseStatus -> PcrfErrorCode.success
        else -> status
    }

    override fun buildRequest(
            messageBody: JsonObject,
            logger: Logger
    ): Any = with(CoARequest()) {
        addAttribute(Attr_CiscoAVPair(CoaCmd.dataTunnelUpLocation.cmd))
        addAttribute(Attr_NASIPAddress(addr.hostAddress))
        // A missing or non-string ap_ip returns a mandatoryParamNotFound object naming ap_ip
        // before any avpair entries are read.
        when(val apIp = messageBody.getValue(JsonMsgLabel.ap_ip.name)) {
            is String -> {
                addAttribute(Attr_FramedIPAddress(apIp))
                (messageBody.getJsonArray(JsonMsgLabel.avpair.name))?.forEach {
                    addAttribute(Attr_CiscoAVPair(it.toString()))
                }
            }
            else -> return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound, JsonMsgLabel.ap_ip.name)
        }
        this
    }

    override fun getCoaCmd(): CoaCmd = CoaCmd.dataTunnelUpLocation
    override fun getDefaultSuccess(): PcrfErrorCode = PcrfErrorCode.dataTunnelUpdatedLocation
}
