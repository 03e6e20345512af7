/*
 * Sends a Cisco filter re-authorization change-of-authorization request to the NAS in addr and
 * maps its outcome into the JSON result. buildRequest needs a string filter_id in the message;
 * when it is absent or of another type, it returns a mandatoryParamNotFound JSON object instead of
 * a request. fillResult reads filter_id again from the inherited messageBody to build the message
 * text.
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

class FiltersReauthHandler(vertx: Vertx) : BrasCoaHandler(vertx) {
    override fun getDefaultSuccess() = PcrfErrorCode.subscriberFiltersReauth
    override fun getCoaCmd() = CoaCmd.filtersReauth

    override fun buildRequest(messageBody: JsonObject, logger: Logger): Any {
        val coa = CoARequest()

        coa.addAttribute(Attr_CiscoAVPair(CoaCmd.filtersReauth.cmd))
        coa.addAttribute(Attr_NASIPAddress(addr.hostAddress))

        val f = messageBody.getValue(JsonMsgLabel.filter_id.name)

        // A non-string filter_id, such as a number, fails the same way as a missing one, and the
        // attributes already added are dropped with the request.
        if (f !is String) {
            return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound,
                    JsonMsgLabel.filter_id.name)
        }
        coa.addAttribute(Attr_CiscoAVPair(CiscoAvPairPrefix.filterId.getMsg(f)))

        return coa
    }

    override fun fillResult(json: JsonObject, status: PcrfErrorCode): PcrfErrorCode {
        when (status) {
            // Plain success and the unknown response status pass as success without adding any
            // message.
            PcrfErrorCode.success, PcrfErrorCode.unknownCoaResponseStatus -> return PcrfErrorCode.success

            PcrfErrorCode.subscriberFiltersReauth,
            PcrfErrorCode.subscriberFiltersNotReauth -> {
                val f = messageBody.getString(JsonMsgLabel.filter_id.name)
                val nas = addr.hostAddress

                json.put(JsonMsgLabel.message.name, status.getMsg(null, f, nas))
                PcrfJsonTools.appendArgs(json, f, nas)
                return PcrfErrorCode.success
            }

            else -> return status
        }
    }
}
