/*
 * Builds a RADIUS CoA request that asks the NAS to reauthorize a subscriber's services, then
 * interprets the outcome. buildRequest turns the JSON message body into a CoARequest carrying the
 * command, NAS address, VRF, session id and optional service name. If a mandatory field is
 * unusable, it returns an error JsonObject instead. fillResult later folds several subscriber
 * statuses into success, recording session, VRF and NAS address in the result; it reads these from
 * the inherited messageBody rather than a parameter.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject
import io.vertx.kotlin.core.json.get

import net.jradius.dictionary.Attr_AcctSessionId
import net.jradius.dictionary.Attr_NASIPAddress
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair
import net.jradius.packet.CoARequest

import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.cisco.CiscoAvPairPrefix
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler

class ServicesReauthHandler(vertx: Vertx) : BrasCoaHandler(vertx) {
    override fun buildRequest(messageBody: JsonObject, logger: Logger): Any {
        // Packet for core sending
        val coa = CoARequest()
        coa.addAttribute(Attr_CiscoAVPair(CoaCmd.servicesReauth.cmd))
        coa.addAttribute(Attr_NASIPAddress(addr.hostAddress))

        // A missing VRF falls back to "1", but a present non-string value, such as the number 5,
        // fails the check below.
        val vrf = messageBody.getValue(JsonMsgLabel.vrf.name, "1")

        // The Any return type lets either this error JsonObject or the CoARequest come back; the
        // partly built packet is dropped here.
        if (vrf !is String) {
            return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound, JsonMsgLabel.vrf.name)
        }

        coa.addAttribute(Attr_CiscoAVPair(CiscoAvPairPrefix.vrf.getMsg(vrf)))

        val session = messageBody.get<Any?>(JsonMsgLabel.session.name)
        if (session !is String) {
            return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound, JsonMsgLabel.session.name)
        }
        coa.addAttribute(Attr_AcctSessionId(session))

        // Service name is optional: null or "" adds no attribute.
        messageBody.getString(JsonMsgLabel.service_name.name)?.takeIf { it.isNotEmpty() }?.apply {
            coa.addAttribute(Attr_CiscoAVPair(CiscoAvPairPrefix.serviceName.getMsg(this)))
        }

        return coa
    }

    override fun fillResult(json: JsonObject, status: PcrfErrorCode): PcrfErrorCode {
        return when (status) {
            // These four statuses get session, VRF and NAS address attached, and the VRF default
            // here matches the "1" used in buildRequest.
            PcrfErrorCode.subscriberServicesReauth,
            PcrfErrorCode.subscriberSessionNotFound,
            PcrfErrorCode.subscriberSessionUnauth,
            PcrfErrorCode.subscriberServicesNotReauth -> {
                val addr = addr.hostAddress
                val vrf = messageBody.getString(JsonMsgLabel.vrf.name, "1")
                val session = messageBody.getString(JsonMsgLabel.session.name)
                // add session, vrf and NAS address to JsonMsgLabel.message
                json.put(JsonMsgLabel.message.name, status.getMsg(null, session, vrf, addr))

                // add session, vrf and NAS address to the args
                PcrfJsonTools.appendArgs(json, session, vrf, addr)
                // Success is returned even for session-not-found or not-reauthorized, so the real
                // outcome is carried only by the message text and args.
                PcrfErrorCode.success
            }
            //success
            PcrfErrorCode.success, PcrfErrorCode.unknownCoaResponseStatus -> PcrfErrorCode.success
            else -> status
        }
    }

    override fun getCoaCmd(): CoaCmd = CoaCmd.servicesReauth

    override fun getDefaultSuccess(): PcrfErrorCode = PcrfErrorCode.subscriberServicesReauth
}
