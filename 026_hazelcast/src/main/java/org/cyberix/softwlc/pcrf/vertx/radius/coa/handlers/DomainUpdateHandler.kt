/*
 * Sends a Cisco domain-update change-of-authorization request to the NAS held in addr and turns
 * the reply status into the JSON result. buildRequest adds the command pair first, then the NAS
 * address, then each optional avpair string from the message. fillResult reports the listed domain
 * and data-tunnel statuses as success, writing a message, code, key and NAS argument into the
 * JSON, and passes every other status back unchanged.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject

import net.jradius.dictionary.Attr_NASIPAddress
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair
import net.jradius.packet.CoARequest

import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler

class DomainUpdateHandler(vertx: Vertx) : BrasCoaHandler(vertx) {
    override fun getDefaultSuccess() = PcrfErrorCode.domainUpdated
    override fun getCoaCmd() = CoaCmd.domainUpdate

    override fun buildRequest(messageBody: JsonObject, logger: Logger): Any {
        val coa = CoARequest()

        coa.addAttribute(Attr_CiscoAVPair(CoaCmd.domainUpdate.cmd))
        coa.addAttribute(Attr_NASIPAddress(addr.hostAddress))

        // A missing avpair array adds nothing; each element, of any JSON type, is sent in its
        // toString form.
        messageBody.getJsonArray(JsonMsgLabel.avpair.name)?.forEach {
            coa.addAttribute(Attr_CiscoAVPair(it.toString()))
        }

        return coa
    }

    override fun fillResult(json: JsonObject, status: PcrfErrorCode): PcrfErrorCode {
        when (status) {
            // The unknown response status is treated as success, with nothing written into the
            // JSON.
            PcrfErrorCode.unknownCoaResponseStatus -> return PcrfErrorCode.success

            PcrfErrorCode.domainUpdated,

            PcrfErrorCode.dataTunnelRadiusNotConfigured,
            PcrfErrorCode.dataTunnelBackupStatus,
            PcrfErrorCode.dataTunnelCanNotCreateTunnel,
            PcrfErrorCode.dataTunnelCanNotCreateSub,
            PcrfErrorCode.dataTunnelCanNotApplyQoS,
            PcrfErrorCode.domainRadiusNotConfigured -> {
                // Tunnel errors are swapped for their domain counterparts, e.g.
                // dataTunnelCanNotApplyQoS reports as domainCanNotApplyQoS; statuses outside the
                // map, such as domainUpdated, report as themselves.
                val domainStatus = codeMap.getOrDefault(status, status)
                val nas = addr.hostAddress

                json.put(JsonMsgLabel.message.name, domainStatus.getMsg(null, nas))
                json.put(JsonMsgLabel.code.name, domainStatus.code)
                json.put(JsonMsgLabel.key.name, domainStatus.key)

                PcrfJsonTools.appendArgs(json, nas)

                return PcrfErrorCode.success
            }

            else -> return status
        }
    }

    private companion object {
        // Data tunnel errors reported as their domain counterparts
        @JvmStatic
        @Deprecated(message = "")
        val codeMap = mapOf(
                PcrfErrorCode.dataTunnelCanNotCreateTunnel to PcrfErrorCode.domainCanNotCreateTunnel,
                PcrfErrorCode.dataTunnelCanNotCreateSub to PcrfErrorCode.domainCanNotCreateSub,
                PcrfErrorCode.dataTunnelCanNotApplyQoS to PcrfErrorCode.domainCanNotApplyQoS)
    }
}
