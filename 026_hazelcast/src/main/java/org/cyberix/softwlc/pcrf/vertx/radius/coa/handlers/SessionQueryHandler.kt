/*
 * Sends a session-query CoA to the NAS named in the message and turns its reply into a status.
 * buildRequest first checks that session, nas_ip and vrf are all present. It then builds a
 * CoARequest from them plus a fixed session-query AV pair; if any are absent, it returns one error
 * naming every missing field. processResponse reads the reply and tags the result with the same
 * fields taken from the inherited messageBody, while fillResult passes its status through
 * unchanged.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject

import net.jradius.dictionary.Attr_AcctSessionId
import net.jradius.dictionary.Attr_NASIPAddress
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair
import net.jradius.packet.CoAACK
import net.jradius.packet.CoANAK
import net.jradius.packet.CoARequest
import net.jradius.packet.RadiusResponse

import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler

class SessionQueryHandler(vertx: Vertx) : BrasCoaHandler(vertx) {
    /**
     * Fixed AV pair that tells the NAS which subscriber command to run.
     */
    private val SESSION_QUERY_VALUE = "subscriber:command=session-query"

    override fun getCoaCmd(): CoaCmd = CoaCmd.sessionQuery

    override fun buildRequest(messageBody: JsonObject, logger: Logger): Any? {
        // Example: a body with only session yields [nas_ip, vrf], and no packet is built.
        val invalidParameters = validateParameters(messageBody)
        if (invalidParameters.isEmpty()) {
            //packet for core sending
            val coa = CoARequest()
            coa.addAttribute(Attr_AcctSessionId(messageBody.getString(JsonMsgLabel.session.name)))
            // Unlike ServicesReauthHandler, the NAS address comes from the message body, not from
            // an inherited address.
            coa.addAttribute(Attr_NASIPAddress(messageBody.getString(JsonMsgLabel.nas_ip.name)))
            val vrf = messageBody.getString(JsonMsgLabel.vrf.name)
            coa.addAttribute(Attr_CiscoAVPair(getVrfAvPair(vrf)))
            coa.addAttribute(Attr_CiscoAVPair(SESSION_QUERY_VALUE))
            logger.debug("SessionQuery CoA request: {}", coa)

            return coa
        } else {
            return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound, invalidParameters)
        }
    }
    override fun fillResult(json: JsonObject, status: PcrfErrorCode): PcrfErrorCode {
        return status
    }

    /**
     * Every field is checked rather than stopping at the first, in the order session, nas_ip, vrf,
     * so the error reports all gaps at once.
     */
    private fun validateParameters(parameters: JsonObject) : MutableList<JsonMsgLabel> {

        val invalid = arrayListOf<JsonMsgLabel>()

        val sessionId = parameters.getString(JsonMsgLabel.session.name)
        val nasIp = parameters.getString(JsonMsgLabel.nas_ip.name)
        val vrf = parameters.getString(JsonMsgLabel.vrf.name)

        validateParameter(sessionId, JsonMsgLabel.session, invalid)
        validateParameter(nasIp, JsonMsgLabel.nas_ip, invalid)
        validateParameter(vrf, JsonMsgLabel.vrf, invalid)

        return invalid
    }

    private fun validateParameter(parameter: String?, name: JsonMsgLabel, invalidList: MutableList<JsonMsgLabel>) {
        // Only absence counts as invalid; an empty string passes.
        if (parameter == null) {
            invalidList += name
        }
    }
    /**
     * Example: vrf "5" gives "subscriber:vrf=5".
     */
    private fun getVrfAvPair(vrf: String) : String {
        return "subscriber:vrf=$vrf"
    }

    override fun processResponse(json: JsonObject, packet: RadiusResponse): PcrfErrorCode {
        logger.debug(packet)
        val nasIp = messageBody.getString(JsonMsgLabel.nas_ip.name)
        val vrf = messageBody.getString(JsonMsgLabel.vrf.name)
        val session = messageBody.getString(JsonMsgLabel.session.name)
        // On an ACK, the first Cisco-AVPair whose text parses to a known status decides the
        // result; pairs that do not parse are skipped.
        if (packet is CoAACK) {
            val radiusAttributes = packet.getAttributes()
            if (radiusAttributes != null) {
                val attributes = radiusAttributes.attributeList
                for (attribute in attributes) {
                    if (attribute.attributeName == "Cisco-AVPair") {
                        val value = attribute.value.toString()
                        val status = PcrfErrorCode.parse(value)
                        if (status != null) {
                            // add status and arguments to json result
                            PcrfJsonTools.appendStatus(json, status, session, nasIp, vrf)
                            return status
                        }
                    }
                }
            }
        } else if (packet is CoANAK) {
            // add status and arguments to json result
            PcrfJsonTools.appendStatus(json, PcrfErrorCode.sessionWrongStatus, session, nasIp, vrf)
            // Any NAK maps to sessionWrongStatus, whatever attributes it carries.
            return PcrfErrorCode.sessionWrongStatus
        }
        // add status and arguments to json result
        PcrfJsonTools.appendStatus(json, PcrfErrorCode.unknownCoaResponseStatus, packet.getAttributes()?.attributeList)
        // Reached for an ACK with no recognizable status pair, or for any other response type; the
        // raw attribute list, possibly null, is attached instead of the session fields.
        return PcrfErrorCode.unknownCoaResponseStatus
    }
}
