/*
 * Builds and interprets an account-logon Change-of-Authorization exchange with a BRAS over RADIUS.
 * buildRequest validates the JSON message, turns it into a CoARequest whose password is hidden by
 * the chained MD5/XOR scheme in encryptLargePassword, and returns a JSON error object instead when
 * fields are missing. processResponse maps the reply to a PcrfErrorCode. It also writes that
 * status into the result JSON. For a NAK it uses codes parsed from Cisco-AVPair attributes and
 * Reply-Message text matched against AUTH_REPLY_FORMAT_LIST. User fields are re-read through
 * UserInfo at each step, with missing keys read as empty strings.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject
import java.nio.charset.StandardCharsets
import java.util.Arrays
import net.jradius.dictionary.Attr_AcctSessionId
import net.jradius.dictionary.Attr_NASIPAddress
import net.jradius.dictionary.Attr_ReplyMessage
import net.jradius.dictionary.Attr_UserName
import net.jradius.dictionary.Attr_UserPassword
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixDomain
import net.jradius.packet.CoAACK
import net.jradius.packet.CoANAK
import net.jradius.packet.CoARequest
import net.jradius.packet.RadiusPacket
import net.jradius.packet.RadiusResponse
import net.jradius.packet.attribute.RadiusAttribute
import net.jradius.util.MD5
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler

class AccountLoggonHandler(vertx: Vertx) : BrasCoaHandler(vertx) {
    /**
     * Each pattern must match the whole trimmed Reply-Message; the second accepts any digit count,
     * e.g. "You are already logged in 3 times - access denied".
     */
    private val AUTH_REPLY_FORMAT_LIST = listOf(
            "You are already logged in - access denied",
            "You are already logged in \\d+ times - access denied"
    ).map { it.toRegex() }

    /**
     * Returns either a CoARequest or a JsonObject error, so callers must check the type of the
     * result.
     */
    override fun buildRequest(messageBody: JsonObject, logger: Logger): Any? {
        val invalidParameters = validateParameters(messageBody)
        if (invalidParameters.isEmpty()) {
            val coa = CoARequest()
            val userInfo = UserInfo.createFromJsonObject(messageBody)
            val password = userInfo.password
            val passwordBs = password.toByteArray(StandardCharsets.UTF_8)
            // The key is the inherited secret, and the encrypted length is always a multiple of
            // 16.
            val encryptedPassword = encryptLargePassword(passwordBs, secret)
            coa.addAttribute(Attr_AcctSessionId(userInfo.session))
            coa.addAttribute(Attr_NASIPAddress(userInfo.nasIp))
            coa.addAttribute(Attr_UserName(userInfo.username))
            coa.addAttribute(Attr_UserPassword(encryptedPassword))

            coa.addAttribute(Attr_CyberixDomain(userInfo.domain))
            // The VRF goes out as a Cisco AV-pair, followed by a second AV-pair carrying the
            // command string of getCoaCmd.
            coa.addAttribute(Attr_CiscoAVPair(getVrfAvPair(userInfo.vrf)))
            coa.addAttribute(Attr_CiscoAVPair(getCoaCmd().cmd))
            return coa
        } else {
            // Lists every missing or blank label, in the order validateParameters checks them.
            return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound, invalidParameters)
        }
    }

    override fun getCoaCmd(): CoaCmd = CoaCmd.accountLoggon

    /**
     * The status is passed through unchanged and json is not modified.
     */
    override fun fillResult(json: JsonObject, status: PcrfErrorCode): PcrfErrorCode {
        return status
    }

    override fun processResponse(json: JsonObject, packet: RadiusResponse): PcrfErrorCode {
        logger.debug(packet)
        // The user fields come from the inherited messageBody, not from the json parameter.
        val userInfo = UserInfo.createFromJsonObject(messageBody)
        if (packet is CoAACK) {
            PcrfJsonTools.appendStatus(json, PcrfErrorCode.accountLoggonSuccess,
                    userInfo.username, userInfo.session, userInfo.nasIp, userInfo.vrf, userInfo.domain)
            return PcrfErrorCode.accountLoggonSuccess
        } else if (packet is CoANAK) {
            // A NAK without an attribute list is reported as an invalid password.
            if (packet.attributes != null) {
                val esrAnswer = extractESRAnswer(packet.attributes.attributeList)
                val code = extractCode(esrAnswer, packet)
                PcrfJsonTools.appendStatus(json, code, userInfo.username, userInfo.session, userInfo.nasIp, userInfo.vrf, userInfo.domain)
                return code
            } else {
                PcrfJsonTools.appendStatus(json, PcrfErrorCode.authorizeInvalidPassword,
                        userInfo.username, userInfo.session, userInfo.nasIp, userInfo.vrf, userInfo.domain)
                return PcrfErrorCode.authorizeInvalidPassword
            }
        } else {
            // An unrecognised reply type records its raw attribute list, which may be null, with
            // the status.
            PcrfJsonTools.appendStatus(json, PcrfErrorCode.unknownCoaResponseStatus, packet.attributes?.attributeList)
            return PcrfErrorCode.unknownCoaResponseStatus
        }
    }

    /**
     * A LinkedHashSet keeps the first-seen order of parsed codes and drops duplicates; AV-pairs
     * that parse to null are skipped.
     */
    private fun extractESRAnswer(attributes: List<RadiusAttribute>): Set<PcrfErrorCode> = attributes
            .filter { it.attributeName == "Cisco-AVPair" }
            .mapNotNull { PcrfErrorCode.parse(it.value.toString()) }.toCollection(LinkedHashSet())

    /**
     * Chooses the status for a NAK. With no codes the result is authorizeInvalidPassword. With
     * {authorizeInvalidPassword, X}, a matching Reply-Message gives alreadyAuthorized; otherwise
     * the result is X. A set without authorizeInvalidPassword yields its first code.
     */
    private fun extractCode(codes: Set<PcrfErrorCode>, packet: RadiusPacket): PcrfErrorCode =
            if (codes.isEmpty()) {
                PcrfErrorCode.authorizeInvalidPassword
            } else {
                if (codes.contains(PcrfErrorCode.authorizeInvalidPassword)) {
                    if (checkAlreadyAuthorized(packet)) {
                        PcrfErrorCode.alreadyAuthorized
                    } else {
                        codes.firstOrNull { it != PcrfErrorCode.authorizeInvalidPassword }
                                ?: PcrfErrorCode.authorizeInvalidPassword
                    }
                } else {
                    codes.firstOrNull() ?: PcrfErrorCode.authorizeInvalidPassword
                }
            }

    /**
     * Every field is checked even after a failure, so the caller gets all missing labels at once.
     */
    private fun validateParameters(parameters: JsonObject): List<JsonMsgLabel> {
        val list = mutableListOf<JsonMsgLabel>()
        val userInfo = UserInfo.createFromJsonObject(parameters)
        validateParameter(userInfo.session, JsonMsgLabel.session, list)
        validateParameter(userInfo.nasIp, JsonMsgLabel.nas_ip, list)
        validateParameter(userInfo.vrf, JsonMsgLabel.vrf, list)

        validateParameter(userInfo.username, JsonMsgLabel.user_name, list)
        validateParameter(userInfo.password, JsonMsgLabel.user_password, list)
        validateParameter(userInfo.domain, JsonMsgLabel.domain, list)
        return list
    }

    private fun validateParameter(parameter: String?, name: JsonMsgLabel, invalidList: MutableList<JsonMsgLabel>) {
        // Null, empty and whitespace-only values all count as missing.
        if (parameter.isNullOrBlank()) {
            invalidList.add(name)
        }
    }

    /**
     * For example, vrf "inet" becomes "subscriber:vrf=inet".
     */
    private fun getVrfAvPair(vrf: String) = "subscriber:vrf=".plus(vrf)

    data class UserInfo(
            val session: String,
            val username: String,
            val password: String,
            val nasIp: String,
            val vrf: String,
            val domain: String
    ) {
        companion object {
            /**
             * Any absent key becomes "", which validateParameters then reports as missing.
             */
            fun createFromJsonObject(parameters: JsonObject): UserInfo =
                    UserInfo(
                         parameters.getString(JsonMsgLabel.session.name, ""),
                         parameters.getString(JsonMsgLabel.user_name.name, ""),
                         parameters.getString(JsonMsgLabel.user_password.name, ""),

                    parameters.getString(JsonMsgLabel.nas_ip.name, ""),
                    parameters.getString(JsonMsgLabel.vrf.name, ""),
                    parameters.getString(JsonMsgLabel.domain.name, "")
                    )
        }
    }

    // Pads the password to a multiple of 16 bytes and encrypts it block by block,
    // each block's output serving as input to the next block's key.
    fun encryptLargePassword(passwordBs: ByteArray, keyWord: String): ByteArray {
        // The size is rounded up to whole 16-byte blocks: 20 bytes give (20+15)/16*16 = 32, and an
        // empty password still takes one 16-byte block.
        val result = ByteArray(if (passwordBs.isEmpty()) 16 else (passwordBs.size + 15) / 16 * 16)
        val nullBytes = ByteArray(result.size)
        // The tail beyond the password stays zero-filled, which pads the last block.
        System.arraycopy(passwordBs, 0, nullBytes, 0, passwordBs.size)
        // The first block is keyed with 16 zero bytes in place of a previous output.
        var lastXor = ByteArray(16)
        for (i in nullBytes.indices step 16) {
            val subBytes = ByteArray(16)
            System.arraycopy(nullBytes, i, subBytes, 0, 16)
            lastXor = encryptSmallPassword(subBytes, lastXor, keyWord)
            System.arraycopy(lastXor, 0, result, i, 16)
        }

        return result
    }

    /**
     * Returns MD5(keyWord bytes + responseAuth) XORed with the 16-byte block; it expects 16-byte
     * inputs, because responseAuth is copied as exactly 16 bytes.
     */
    private fun encryptSmallPassword(passwordBs: ByteArray, responseAuth: ByteArray, keyWord: String): ByteArray {
        val keyWordBytes = keyWord.toByteArray(StandardCharsets.UTF_8)
        var nullBytes = ByteArray(16 + keyWordBytes.size)
        System.arraycopy(keyWordBytes, 0, nullBytes, 0, keyWordBytes.size)
        System.arraycopy(responseAuth, 0, nullBytes, keyWordBytes.size, 16)
        val keyBytes = MD5.md5(nullBytes)
        nullBytes = ByteArray(passwordBs.size)
        // The digest is 16 bytes; with a 16-byte block the XOR pad is the digest itself.
        System.arraycopy(keyBytes, 0, nullBytes, 0, keyBytes.size)
        val passwordBytes = ByteArray(passwordBs.size)
        System.arraycopy(passwordBs, 0, passwordBytes, 0, passwordBytes.size)
        val encryptedPassword = xorWithKey(nullBytes, passwordBytes)
        logger.debug("encryptedPassword = %s", Arrays.toString(encryptedPassword))

        return encryptedPassword
    }

    /**
     * The key repeats cyclically over data when it is shorter; the result has the length of data.
     */
    private fun xorWithKey(data: ByteArray, key: ByteArray): ByteArray {
        val result = ByteArray(data.size)
        for (i in data.indices) {
            result[i] = (data[i].toInt() xor key[i % key.size].toInt()).toByte()
        }
        return result
    }

    private fun checkAlreadyAuthorized(packet: RadiusPacket): Boolean {
        // With the second argument false, get may return one attribute or a list, so both shapes
        // are collected into one list.
        val replyMessages = packet.getAttributes().get(Attr_ReplyMessage.TYPE, false)
        if (replyMessages != null) {
            val list = mutableListOf<RadiusAttribute>()
            if (replyMessages is List<*>) {
                list.addAll(replyMessages as List<RadiusAttribute>)
            } else {
                list.add(replyMessages as RadiusAttribute)
            }

            // Only a Reply-Message whose trimmed value fully matches one of the patterns counts;
            // attributes with a null value are skipped.
            return list.filter { it.value != null }
                    .any { attr -> AUTH_REPLY_FORMAT_LIST.any { it.matches(attr.value.valueObject.toString().trim()) } }
        } else {
            return false
        }
    }

}
