/*
 * Builds a Cisco Data-Tunnel-Create change-of-authorization request for an access point address
 * and maps the resulting status code into a JSON message. buildRequest reads ap_ip from the
 * message body and the NAS address from the inherited addr, and fillResult reuses the same two
 * values when it words the outcome, so both must stay readable after the request is built.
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
 * CISCO Data-Tunnel-Create
 */
class DataTunnelCreateHandler(
        vertx: Vertx
) : BrasCoaHandler(
        vertx = vertx
) {
    /**
     * Plain success is worded here too, not passed through; every created or failed-to-create
     * code, such as dataTunnelCanNotApplyQoS, gets a message naming ap_ip and the NAS and is
     * reported as success.
     */
    override fun fillResult(json: JsonObject, status: PcrfErrorCode): PcrfErrorCode = when (status) {
        PcrfErrorCode.success,
        PcrfErrorCode.dataTunnelCreated,
        PcrfErrorCode.dataTunnelCanNotCreateTunnel,
        PcrfErrorCode.dataTunnelCanNotCreateSub,
        PcrfErrorCode.dataTunnelCanNotApplyQoS -> {
            val nas = addr.hostAddress
            val apIp = messageBody.getString(JsonMsgLabel.ap_ip.name)
            json.put(JsonMsgLabel.message.name, status.getMsg(null, apIp, nas))
            PcrfJsonTools.appendArgs(json, apIp, nas)
            PcrfErrorCode.success
        }
        // These two codes are worded with the NAS address alone and still return success.
        PcrfErrorCode.dataTunnelRadiusNotConfigured,
        PcrfErrorCode.dataTunnelBackupStatus -> {
            val nas = addr.hostAddress
            json.put(JsonMsgLabel.message.name, status.getMsg(null, nas))
            PcrfJsonTools.appendArgs(json, nas)
            PcrfErrorCode.success
        }
        // An unknown CoA status is treated as success with no message; all other codes are
        // returned unchanged.
        PcrfErrorCode.unknownCoaResponseStatus -> PcrfErrorCode.success
        else -> status
    }

    override fun buildRequest(
            messageBody: JsonObject,
            logger: Logger
    ): Any = with(CoARequest()) {
        addAttribute(Attr_CiscoAVPair(CoaCmd.dataTunnelCreate.cmd))
        addAttribute(Attr_NASIPAddress(addr.hostAddress))
        // ap_ip must be a JSON string; otherwise the inline return hands back a
        // mandatoryParamNotFound object naming ap_ip in place of a CoARequest, which is why the
        // declared type is Any.
        when(val apIp = messageBody.getValue(JsonMsgLabel.ap_ip.name)) {
            is String -> addAttribute(Attr_FramedIPAddress(apIp))
            else -> return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound, JsonMsgLabel.ap_ip.name)
        }
        this
    }

    override fun getCoaCmd(): CoaCmd = CoaCmd.dataTunnelCreate
    override fun getDefaultSuccess(): PcrfErrorCode = PcrfErrorCode.dataTunnelCreated
}
