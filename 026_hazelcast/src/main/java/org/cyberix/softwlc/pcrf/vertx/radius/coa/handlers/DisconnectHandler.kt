/*
 * Sends a Disconnect-Request for one accounting session and reports whether the NAS accepted it.
 * buildRequest adds NAS-IP-Address and a vrf AV pair only for a NAS that uses VRF, then the
 * required session id and an optional Calling-Station-Id. processResponse classifies the reply
 * and, on acceptance, tells the session verticle over the event bus that the session is
 * disconnected; fillResult words the same outcome, reading vrf with the same default "1" so both
 * agree.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.eventbus.EventBus

import net.jradius.dictionary.Attr_AcctSessionId
import net.jradius.dictionary.Attr_CallingStationId
import net.jradius.dictionary.Attr_NASIPAddress
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair
import net.jradius.exception.RadiusSecurityException
import net.jradius.packet.DisconnectNAK
import net.jradius.packet.DisconnectRequest
import net.jradius.packet.RadiusResponse

import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.hazelcast.radius.SessionAuthState
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.cisco.CiscoAvPairPrefix
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler

/**
 * Cisco Disconnect
 * @property eventBus VerticleEventBus
 */
class DisconnectHandler(
        private val eventBus: EventBus,
        vertx: Vertx
) : BrasCoaHandler(
        vertx = vertx
) {
    /**
     * Disconnected and not-disconnected both produce a message naming session, vrf and NAS and
     * return success; success and an unknown CoA status also return success, and anything else is
     * returned as is.
     */
    override fun fillResult(json: JsonObject, status: PcrfErrorCode): PcrfErrorCode =  when (status) {
        PcrfErrorCode.disconnected,
        PcrfErrorCode.notDisconnected -> {
            val nas = addr.hostAddress
            val vrf = messageBody.getString(JsonMsgLabel.vrf.name, "1")
            val session = messageBody.getString(JsonMsgLabel.session.name)
            json.put(JsonMsgLabel.message.name, status.getMsg(null, session, vrf, nas))
            PcrfJsonTools.appendArgs(json, session, vrf, nas)
            PcrfErrorCode.success
        }
        PcrfErrorCode.success,
        PcrfErrorCode.unknownCoaResponseStatus -> PcrfErrorCode.success
        else -> status
    }

    /**
     * A DisconnectNAK is logged and gives notDisconnected; any other response counts as
     * disconnected. Both cases append the status with session, vrf and NAS.
     */
    override fun processResponse(json: JsonObject, packet: RadiusResponse): PcrfErrorCode {
        val nas = addr.hostAddress
        val vrf = messageBody.getString(JsonMsgLabel.vrf.name, "1")
        val session = messageBody.getString(JsonMsgLabel.session.name)
        var status: PcrfErrorCode
        if (packet is DisconnectNAK) {
            logger.error(packet)
            status = PcrfErrorCode.notDisconnected
            PcrfJsonTools.appendStatus(json, status, session, vrf, nas)
        } else {
            status = PcrfErrorCode.disconnected
            PcrfJsonTools.appendStatus(json, status, session, vrf, nas)
            val sessionMessage = JsonObject()
                    .put(JsonMsgLabel.command.name, PcrfCommand.updateSession.name)
                    .put(JsonMsgLabel.nas_ip.name, nas)
                    .put(JsonMsgLabel.vrf.name, vrf)
                    .put(JsonMsgLabel.session.name, session)
            val args = JsonObject()
            args.put(JsonMsgLabel.auth_status.name, SessionAuthState.DISCONNECTED.number)
            sessionMessage.put(JsonMsgLabel.args.name, args)
            // Only on acceptance is an updateSession command sent, carrying the NAS, vrf, session
            // and auth_status set to the DISCONNECTED number; no reply handler is passed.
            eventBus.send("update.session.verticle", sessionMessage)
        }
        return status
    }

    /**
     * Only a RadiusSecurityException from a NAS whose type is non-null and starts with WEP or WOP
     * gets the extra hint logged; other exceptions are ignored here.
     */
    override fun postProcessException(exception: Exception) {
        if(exception is RadiusSecurityException) {
            with(nas.type) {
                if (this != null && (startsWith("WEP") || startsWith("WOP"))) {
                    logger.error("Possibility of a known issue with WEP/WOP version 1.9 generating wrong RADIUS Authenticator")
                }
            }
        }
    }

    override fun buildRequest(
            messageBody: JsonObject,
            logger: Logger
    ): Any = with(DisconnectRequest()) {
        // With VRF off, neither NAS-IP-Address nor the vrf pair is sent. With it on, an absent vrf
        // falls back to "1", but a vrf sent as the number 2 is not a String and returns
        // mandatoryParamNotFound for vrf.
        if(nas.isUseVrf) {
            addAttribute(Attr_NASIPAddress(addr.hostAddress))
            when (val vrf = messageBody.getValue(JsonMsgLabel.vrf.name, "1")) {
                is String -> addAttribute(Attr_CiscoAVPair(CiscoAvPairPrefix.vrf.getMsg(vrf)))
                else -> return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound, JsonMsgLabel.vrf.name)
            }
        }
        // The session id is mandatory whether or not VRF is used; a missing or non-string value
        // returns mandatoryParamNotFound naming session.
        when(val session = messageBody.getValue(JsonMsgLabel.session.name)) {
            is String -> addAttribute(Attr_AcctSessionId(session))
            else -> return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound, JsonMsgLabel.session.name)
        }
        // Calling-Station-Id is optional: without a string value the request is still sent, only a
        // warning is logged.
        when(val callingStationId = messageBody.getValue(JsonMsgLabel.callingstationid.name)) {
            is String -> addAttribute(Attr_CallingStationId(callingStationId))
            else -> logger.warn("Calling-Station-Id attribute will not send ${messageBody}. Request ")
        }
        this
    }

    override fun getCoaCmd(): CoaCmd = CoaCmd.disconnect
    override fun getDefaultSuccess(): PcrfErrorCode = PcrfErrorCode.disconnected
}
