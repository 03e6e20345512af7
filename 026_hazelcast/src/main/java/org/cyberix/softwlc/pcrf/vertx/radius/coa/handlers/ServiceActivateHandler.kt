/*
 * Asks the NAS in addr, through a Cisco change-of-authorization request, to activate services on
 * one accounting session, and reports the result as JSON. buildRequest adds, in order, the
 * command, NAS address, VRF pair, session id and one service-name pair per list entry, returning
 * an error JSON object at the first missing mandatory field. processResponse maps a NAK to
 * serviceNotActivated and any other reply to serviceActivated; fillResult turns those two into
 * success with a formatted message. Both later steps reread vrf and session from the inherited
 * messageBody, with the same "1" default.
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

class ServiceActivateHandler(vertx: Vertx) : BrasCoaHandler(vertx) {
    override fun getDefaultSuccess() = PcrfErrorCode.serviceActivated
    override fun getCoaCmd() = CoaCmd.activateService

    override fun buildRequest(messageBody: JsonObject, logger: Logger): Any {
        val coa = CoARequest()
        coa.addAttribute(Attr_CiscoAVPair(CoaCmd.activateService.cmd))
        coa.addAttribute(Attr_NASIPAddress(addr.hostAddress))

        // When vrf is absent it defaults to "1"; a vrf given as a JSON number is not a String and
        // is rejected as missing.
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

        val services = messageBody.getJsonArray(JsonMsgLabel.service_list.name)
                ?: return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound,
                        JsonMsgLabel.service_list.name)

        // Each entry, whatever its JSON type, is formatted with the service-name prefix; an empty
        // list passes and adds no service pairs.
        services.list.forEach {
            coa.addAttribute(Attr_CiscoAVPair(CiscoAvPairPrefix.serviceName.getMsg(it)))
        }

        return coa
    }

    override fun processResponse(json: JsonObject, packet: RadiusResponse): PcrfErrorCode {
        val status: PcrfErrorCode

        // Only the NAK case carries session, VRF and NAS arguments into the status; the returned
        // value is the status itself, not success.
        if (packet is CoANAK) {
            logger.error(packet)
            status = PcrfErrorCode.serviceNotActivated

            val nas = addr.hostAddress
            val vrf = messageBody.getString(JsonMsgLabel.vrf.name, "1")
            val session = messageBody.getString(JsonMsgLabel.session.name)

            PcrfJsonTools.appendStatus(json, status, session, vrf, nas)
        } else {
            status = PcrfErrorCode.serviceActivated
            PcrfJsonTools.appendStatus(json, status)
        }

        return status
    }

    override fun fillResult(json: JsonObject, status: PcrfErrorCode): PcrfErrorCode {
        when (status) {
            // Success and the unknown response status pass through with nothing added to the JSON.
            PcrfErrorCode.success, PcrfErrorCode.unknownCoaResponseStatus -> return PcrfErrorCode.success

            PcrfErrorCode.serviceActivated,
            PcrfErrorCode.serviceNotActivated -> {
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
