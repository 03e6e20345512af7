/*
 * Builds a Cisco AppsReauth change-of-authorization request and turns its outcome into a JSON
 * result, as a BrasCoaHandler subclass that supplies the command, the default success code, the
 * request and the result mapping. The inherited addr gives the NAS address for both the request
 * and the result message, and the inherited messageBody gives apps_id.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject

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

/**
 * Cisco AppsReauth
 */
class AppsReauthHandler(
        vertx: Vertx
) : BrasCoaHandler(
        vertx = vertx
) {
    /**
     * Both the reauthenticated and not-reauthenticated codes write a message naming apps_id and
     * the NAS, then return success, so the real outcome travels in the JSON text; an unknown CoA
     * status also counts as success, and any other code passes through unchanged.
     */
    override fun fillResult(json: JsonObject, status: PcrfErrorCode): PcrfErrorCode = when (status) {
        PcrfErrorCode.subscriberAppsReauth, PcrfErrorCode.subscriberAppsNotReauth -> {
            val appsId = messageBody.getString(JsonMsgLabel.apps_id.name)
            val nas = addr.hostAddress
            json.put(JsonMsgLabel.message.name, status.getMsg(null, appsId, nas))
            PcrfJsonTools.appendArgs(json, appsId, nas)
            PcrfErrorCode.success
        }
        PcrfErrorCode.success,
        PcrfErrorCode.unknownCoaResponseStatus -> PcrfErrorCode.success
        else -> status
    }

    override fun buildRequest(
            messageBody: JsonObject,
            logger: Logger
    ): Any? = with(CoARequest()) {
        addAttribute(Attr_CiscoAVPair(CoaCmd.appsReauth.cmd))
        addAttribute(Attr_NASIPAddress(addr.hostAddress))
        // The return leaves buildRequest itself because with is inline: an apps_id sent as a
        // number, such as 5, is not a String, so a mandatoryParamNotFound JSON object comes back
        // in place of the packet.
        when(val appsId = messageBody.getValue(JsonMsgLabel.apps_id.name)) {
            is String -> addAttribute(Attr_CiscoAVPair(CiscoAvPairPrefix.appsId.getMsg(appsId)))
            else -> return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound, JsonMsgLabel.apps_id.name)
        }
        this
    }

    override fun getCoaCmd(): CoaCmd = CoaCmd.appsReauth
    override fun getDefaultSuccess(): PcrfErrorCode = PcrfErrorCode.subscriberAppsReauth
}
