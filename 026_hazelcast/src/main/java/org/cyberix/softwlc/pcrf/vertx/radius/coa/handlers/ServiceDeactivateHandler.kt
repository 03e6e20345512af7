/*
 * Asks the NAS in addr to deactivate services on one accounting session through a Cisco
 * change-of-authorization request and writes the outcome into JSON. buildRequest checks vrf,
 * session and service_list in that order, returning a mandatoryParamNotFound JSON object that
 * names the first field that fails, and otherwise the request with one service-name pair per list
 * entry. processResponse and fillResult read vrf and session back from the inherited messageBody
 * and use the same "1" VRF default as buildRequest.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject

import net.jradius.dictionary.Attr_AcctSessionId
import net.jradius.dictionary.Attr_NASIPAddress
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair
import net.jradius.packet.CoANAK
import net.jradius.packet.CoARequest
import net.jradius.packet.RadiusResponse

import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.cisco.CiscoAvPairPrefix
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler

class ServiceDeactivateHandler(vertx: Vertx) : BrasCoaHandler(vertx) {
    override fun getDefaultSuccess() = PcrfErrorCode.serviceDeactivated
    override fun getCoaCmd() = CoaCmd.deactivateService

    override fun buildRequest(messageBody: JsonObject, logger: Logger): Any {
        val coa = CoARequest()
        coa.addAttribute(Attr_CiscoAVPair(CoaCmd.deactivateService.cmd))
        coa.addAttribute(Attr_NASIPAddress(addr.hostAddress))

        // An absent vrf becomes "1"; any non-string value, such as a number, is reported as a
        // missing vrf.
        val vrf = messageBody.getValue(JsonMsgLabel.vrf.name, "1")

        if (vrf !is String) {
            return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound,
                    JsonMsgLabel.vrf.name)
        }
        coa.addAttribute(Attr_CiscoAVPair(CiscoAvPairPrefix.vrf.getMsg(vrf)))

        val session = messageBody.getValue(JsonMsgLabel.session.name)
        if (session !is String) {
            return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound,
                    JsonMsgLabel.session.name)
        }
        coa.addAttribute(Attr_AcctSessionId(session))

        val arr = messageBody.getJsonArray(JsonMsgLabel.service_list.name)

        if (arr == null) {
            return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound,
                    JsonMsgLabel.service_list.name)
        }

        // An empty service_list is accepted and sends a request with no service-name pairs.
        arr.list.forEach {
            coa.addAttribute(Attr_CiscoAVPair(CiscoAvPairPrefix.serviceName.getMsg(it)))
        }

        return coa
    }

    override fun processResponse(json: JsonObject, packet: RadiusResponse): PcrfErrorCode {
        val nas = addr.hostAddress
        val vrf = messageBody.getString(JsonMsgLabel.vrf.name, "1")
        val session = messageBody.getString(JsonMsgLabel.session.name)

        val status: PcrfErrorCode
        val code: PcrfErrorCode

        // On an ACK the status written into the JSON and the code returned differ: it records
        // serviceDeactivated but returns success, while a NAK records and returns
        // serviceNotDeactivated.
        if (packet is CoANAK) {
            logger.error(packet)
            status = PcrfErrorCode.serviceNotDeactivated
            code = status
        } else {
            status = PcrfErrorCode.serviceDeactivated
            code = PcrfErrorCode.success
        }

        // Session, VRF and NAS are appended as arguments for both outcomes.
        PcrfJsonTools.appendStatus(json, status, session, vrf, nas)

        return code
    }

    override fun fillResult(json: JsonObject, status: PcrfErrorCode): PcrfErrorCode {
        when (status) {
            // The unknown response status is counted as success with no message written.
            PcrfErrorCode.success, PcrfErrorCode.unknownCoaResponseStatus -> return PcrfErrorCode.success

            PcrfErrorCode.serviceDeactivated,
            PcrfErrorCode.serviceNotDeactivated -> {
                val nas = addr.hostAddress
                val vrf = messageBody.getString(JsonMsgLabel.vrf.name, "1")
                val session = messageBody.getString(JsonMsgLabel.session.name)

                json.put(JsonMsgLabel.message.name, status.getMsg(null, session, vrf, nas))
                PcrfJsonTools.appendArgs(json, session, vrf, nas)
                return PcrfErrorCode.success
            }

            else -> return status
        }
    }
}
