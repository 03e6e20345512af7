/*
 * Builds and reads the JSON messages the verticles exchange. Every status helper starts from
 * toJsonObject, which has appendStatus put code, key and formatted message and has appendArgs
 * record the arguments. The reply, fail and HTTP error helpers send that object, and a failure
 * carries it encoded, so checkJsonMessage can rebuild it from the exception's message.
 * parsePacketToJson walks a RADIUS packet, putting integer attributes of numeric keys directly and
 * sending the rest through parseAttribute. It then folds the octet and gigaword counters into
 * 64-bit totals with append64. The lookup tables are fixed at class load and the object keeps no
 * other state.
 */
package org.cyberix.softwlc.hazelcast.radius

import io.vertx.core.eventbus.Message
import io.vertx.core.http.HttpHeaders
import io.vertx.core.http.HttpServerResponse
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import net.jradius.packet.RadiusPacket
import net.jradius.packet.attribute.value.IntegerValue
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.pcrf.common.cisco.CiscoAvPairPrefix
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import java.sql.ResultSet
import java.util.Locale
import java.util.function.BiConsumer

/**
 * JSON helpers shared by the verticles: the status fields of a reply (code, key, message, args),
 * event-bus replies and failures carrying that status, and the reading of RADIUS attributes into
 * JsonMsgLabel keys.
 */
object PcrfJsonTools {

    /** RADIUS attribute names read into the JSON key of the same meaning. */
    private val ATTRIBUTES: Map<String, JsonMsgLabel> = mapOf(
        "User-Name" to JsonMsgLabel.user_name,
        "User-Password" to JsonMsgLabel.user_password,
        "NAS-IP-Address" to JsonMsgLabel.nas_ip,
        "NAS-Port-Id" to JsonMsgLabel.nasportid,
        "NAS-Port-Type" to JsonMsgLabel.nasporttype,
        "Calling-Station-Id" to JsonMsgLabel.callingstationid,
        "Framed-IP-Address" to JsonMsgLabel.framedipaddress,
        "Framed-Protocol" to JsonMsgLabel.framedprotocol,
        "Acct-Session-Id" to JsonMsgLabel.session,
        "Acct-Unique-Session-Id" to JsonMsgLabel.acctuniqueid,
        "Acct-Status-Type" to JsonMsgLabel.acct_status,
        "Acct-Authentic" to JsonMsgLabel.acctauthentic,
        "Acct-Delay-Time" to JsonMsgLabel.acctdelay,
        "Acct-Interim-Interval" to JsonMsgLabel.acctinterval,
        "Acct-Session-Time" to JsonMsgLabel.session_time,
        "Acct-Terminate-Cause" to JsonMsgLabel.acctterminatecause,
        "Connect-Info" to JsonMsgLabel.connectinfo,
        "Session-Timeout" to JsonMsgLabel.session_timeout,
        "Idle-Timeout" to JsonMsgLabel.idle_timeout,
        "ADSL-Agent-Circuit-Id" to JsonMsgLabel.adslCircuitId,
        "ADSL-Agent-Remote-Id" to JsonMsgLabel.adslRemoteId,
        "Cyberix-Domain" to JsonMsgLabel.user_domain,
        "Cyberix-AP-Domain" to JsonMsgLabel.ap_domain,
        "Cyberix-Ssid-Security" to JsonMsgLabel.ssid_security,
        "Cyberix-Ssid-Type" to JsonMsgLabel.ssid_type
    )

    /** Keys whose readers take numbers: an integer attribute (Acct-Status-Type Start = 1) is put as its number. */
    private val NUMBERS = setOf(JsonMsgLabel.acct_status, JsonMsgLabel.acctdelay, JsonMsgLabel.acctinterval,
        JsonMsgLabel.session_time, JsonMsgLabel.session_timeout, JsonMsgLabel.idle_timeout,
        JsonMsgLabel.ssid_security, JsonMsgLabel.ssid_type)

    /** Cisco-AVPair prefixes read into JSON keys ("subscriber:command=mac-auth" gives subscriberCommand). */
    private val AVPAIRS: Map<String, JsonMsgLabel> = mapOf(
        CiscoAvPairPrefix.command.prefix to JsonMsgLabel.subscriberCommand,
        CiscoAvPairPrefix.serviceName.prefix to JsonMsgLabel.service_name,
        CiscoAvPairPrefix.user.prefix to JsonMsgLabel.user_name,
        CiscoAvPairPrefix.vrf.prefix to JsonMsgLabel.vrf,
        CiscoAvPairPrefix.quotaTime.prefix to JsonMsgLabel.quota_time,
        CiscoAvPairPrefix.quotaVolume.prefix to JsonMsgLabel.quota_volume,
        CiscoAvPairPrefix.quotaCronReset.prefix to JsonMsgLabel.quota_cron,
        "subscriber:l2interface=" to JsonMsgLabel.l2interface,
        "subscriber:version=" to JsonMsgLabel.subscriber_version,
        "parent-session-id=" to JsonMsgLabel.parent_session_id
    )

    /**
     * 2^32 = 4294967296, the amount one gigaword adds on top of the 32-bit octet counter.
     */
    private const val GIGA = 1L shl 32

    @JvmStatic
    fun appendStatus(json: JsonObject, code: PcrfErrorCode, vararg args: Any?): JsonObject {
        // Writes into the given object and returns that same object, so calls can be chained; the
        // message always uses the default bundle.
        json.put(JsonMsgLabel.code.name, code.code)
            .put(JsonMsgLabel.key.name, code.key)
            .put(JsonMsgLabel.message.name, code.getMsg(null, *args))
        return appendArgs(json, *args)
    }

    @JvmStatic
    fun appendArgs(json: JsonObject, vararg args: Any?): JsonObject {
        // With no arguments, no args field is written at all, rather than an empty array.
        if (args.isNotEmpty()) {
            val array = JsonArray()
            // Numbers, booleans and null stay JSON values; anything else, such as an exception, is
            // stored as its toString text.
            for (a in args) array.add(if (a == null || a is Number || a is Boolean) a else a.toString())
            json.put(JsonMsgLabel.args.name, array)
        }
        return json
    }

    @JvmStatic
    fun toJsonObject(code: PcrfErrorCode, vararg args: Any?): JsonObject = appendStatus(JsonObject(), code, *args)

    /**
     * Unlike toJsonObject it takes a locale and no arguments, so the message is that locale's
     * pattern unformatted, and no args field is added.
     */
    @JvmStatic
    fun errorToJson(locale: Locale?, code: PcrfErrorCode): JsonObject = JsonObject()
        .put(JsonMsgLabel.code.name, code.code)
        .put(JsonMsgLabel.key.name, code.key)
        .put(JsonMsgLabel.message.name, code.getMsg(locale))

    /** The status a failure carries: its message when that is a status JSON, else internalServerError. */
    @JvmStatic
    fun checkJsonMessage(t: Throwable?): JsonObject {
        // A null throwable or a null message falls through to internalServerError with a null
        // argument.
        val msg = t?.message
        if (msg != null && msg.startsWith("{")) {
            try {
                // Text that starts with "{" but is not valid JSON makes this constructor throw,
                // which the catch below absorbs.
                val json = JsonObject(msg)
                if (json.containsKey(JsonMsgLabel.code.name)) return json
            } catch (ignored: RuntimeException) {
                // not JSON: reported as text below
            }
        }
        // A plain text message, for example "timeout", becomes internalServerError with args
        // ["timeout"].
        return toJsonObject(PcrfErrorCode.internalServerError, msg)
    }

    @JvmStatic
    fun replyOk(message: Message<*>, code: PcrfErrorCode, vararg errorMsgParams: Any?) {
        // Replies with the status object even when the code is an error; the receiver gets a
        // normal reply, not a failure.
        message.reply(toJsonObject(code, *errorMsgParams))
    }

    @JvmStatic
    fun replyFail(code: PcrfErrorCode, message: Message<*>?, cause: Throwable? = null, logger: Logger, vararg errorMsgParams: Any?) {
        val json = toJsonObject(code, *errorMsgParams)
        logger.error(json.getString(JsonMsgLabel.message.name), cause)
        // The failure code is the numeric code and the failure text is the encoded status JSON,
        // which checkJsonMessage can turn back into the object.
        message?.fail(code.code, json.encode())
    }

    @JvmStatic
    fun replyFailQuietly(code: PcrfErrorCode, message: Message<*>, vararg errorMsgParams: Any?) {
        // Same failure as replyFail, without logging.
        message.fail(code.code, toJsonObject(code, *errorMsgParams).encode())
    }

    @JvmStatic
    fun replyRxOk(message: io.vertx.reactivex.core.eventbus.Message<*>, code: PcrfErrorCode, vararg errorMsgParams: Any?) {
        message.reply(toJsonObject(code, *errorMsgParams))
    }

    @JvmStatic
    fun replyRxFail(
        code: PcrfErrorCode, message: io.vertx.reactivex.core.eventbus.Message<*>?, cause: Throwable? = null,
        logger: Logger, vararg errorMsgParams: Any?
    ) {
        // Unwraps the Rx message to its core delegate so both flavours send one shape of failure.
        replyFail(code, message?.delegate, cause, logger, *errorMsgParams)
    }

    @JvmStatic
    fun replyRxDebug(message: io.vertx.reactivex.core.eventbus.Message<*>, code: PcrfErrorCode, logger: Logger, vararg errorMsgParams: Any?) {
        val json = toJsonObject(code, *errorMsgParams)
        // Logs at debug level and answers with a reply, not a failure.
        logger.debug(json.getString(JsonMsgLabel.message.name))
        message.reply(json)
    }

    /** Ends the response with status 400 and the status JSON. */
    @JvmStatic
    fun sendErrorResponse(response: HttpServerResponse, code: PcrfErrorCode, logger: Logger, vararg errorMsgParams: Any?) {
        val json = toJsonObject(code, *errorMsgParams)
        logger.error(json.getString(JsonMsgLabel.message.name))
        // The HTTP status is 400 for every code; the PcrfErrorCode only shows in the body.
        response.setStatusCode(400).putHeader(HttpHeaders.CONTENT_TYPE, "application/json").end(json.encode())
    }

    /**
     * Example: ssidIsLocked gives "error=ssid-locked", the form PcrfErrorCode.parse(String) reads
     * back.
     */
    @JvmStatic
    fun getErrorAvPair(args: JsonArray?, code: PcrfErrorCode): String = PcrfErrorCode.AVPAIR_PREFIX + code.errorAvPair

    /** Adds input_octets_64 and output_octets_64 from the octets and gigawords counters. */
    @JvmStatic
    fun append64(json: JsonObject): JsonObject {
        // Missing counters count as 0; input gigawords 1 and input octets 100 give 4294967396.
        json.put(JsonMsgLabel.input_octets_64.name, json.getLong("acctinputgigawords", 0L) * GIGA + json.getLong("acctinputoctets", 0L))
        json.put(JsonMsgLabel.output_octets_64.name, json.getLong("acctoutputgigawords", 0L) * GIGA + json.getLong("acctoutputoctets", 0L))
        // The raw counters are dropped so only the 64-bit totals stay in the object.
        json.remove("acctinputgigawords")
        json.remove("acctoutputgigawords")
        json.remove("acctinputoctets")
        json.remove("acctoutputoctets")
        return json
    }

    @JvmStatic
    fun parsePacketToJson(packet: RadiusPacket, logger: Logger): JsonObject {
        val json = JsonObject()
        // A later attribute with the same key overwrites an earlier one.
        for (ra in packet.attributes.attributeList) {
            val label = ATTRIBUTES[ra.attributeName]
            val value = ra.value
            // NUMBERS holds no null, so an unmapped attribute never passes here and label!! cannot
            // fail; Acct-Status-Type Start is put as 1, not as its text name.
            if (label in NUMBERS && value is IntegerValue) {
                json.put(label!!.name, value.value)
                continue
            }
            // Everything else goes through parseAttribute as text; a nameless attribute is only
            // logged.
            parseAttribute(ra.attributeName, ra.value?.toString(), json, logger) { name, value ->
                logger.error("Null attribute name ({}) of value ({})", name, value)
            }
        }
        // Gigawords alone do not trigger the fold; at least one octet counter must be present.
        if (json.containsKey("acctinputoctets") || json.containsKey("acctoutputoctets")) append64(json)
        return json
    }

    /**
     * Puts one attribute into the JSON under its key; a Cisco-AVPair is read by its prefix, the
     * octet counters are kept for append64, others are skipped. onNull gets a nameless attribute.
     */
    @JvmStatic
    fun parseAttribute(name: String?, value: String?, json: JsonObject, logger: Logger, onNull: BiConsumer<String?, String?>) {
        // A null name goes only to onNull; nothing is written to the JSON.
        if (name == null) {
            onNull.accept(name, value)
            return
        }
        // An attribute with a null value is dropped without logging.
        if (value == null) return
        // Each prefix in AVPAIRS ends at its only "=", so a value matches at most one, e.g.
        // "subscriber:service-name=gold" gives service_name "gold". The user prefix writes
        // user_name, so it and User-Name overwrite each other in packet order. The counter cases
        // throw NumberFormatException on non-numeric text.
        when (name) {
            "Cisco-AVPair" -> AVPAIRS.forEach { (prefix, label) ->
                if (value.startsWith(prefix)) json.put(label.name, value.substring(prefix.length))
            }
            "Acct-Input-Octets" -> json.put("acctinputoctets", value.toLong())
            "Acct-Output-Octets" -> json.put("acctoutputoctets", value.toLong())
            "Acct-Input-Gigawords" -> json.put("acctinputgigawords", value.toLong())
            "Acct-Output-Gigawords" -> json.put("acctoutputgigawords", value.toLong())
            // the AP's cell ("AA-BB-CC-DD-EE-FF:ssid") that option 82 registration names
            "Called-Station-Id" -> json.put(JsonMsgLabel.calledstationid.name, value).put(JsonMsgLabel.cell.name, value)
            else -> {
                // Numeric keys parse as a long and fall back to the raw text, so "600" becomes 600
                // and "abc" stays "abc".
                val label = ATTRIBUTES[name]
                if (label == null) logger.trace("Skip attribute {}={}", name, value)
                else json.put(label.name, if (label in NUMBERS) value.toLongOrNull() ?: value else value)
            }
        }
    }

    /** Rows of (param_name, param_value) as one object. */
    @JvmStatic
    fun parResultSetToJson(rs: ResultSet): JsonObject {
        val json = JsonObject()
        // Reads the whole result set: column 1 is the key, column 2 the value, and a repeated name
        // keeps its last row.
        while (rs.next()) json.put(rs.getString(1), rs.getString(2))
        return json
    }

    /** A packet from a BRAS names its L2 interface and carries no AP domain. */
    @JvmStatic
    fun isBrasPacket(json: JsonObject): Boolean =
        json.getString(JsonMsgLabel.ap_domain.name) == null && json.getString(JsonMsgLabel.l2interface.name) != null

    /** A session is stored only for an accepted user with a name, a session id and a NAS. */
    @JvmStatic
    fun validateForActiveUserName(json: JsonObject): Boolean {
        // A missing auth_status gives false; only the ACCEPTED number 1 passes, together with the
        // three non-null strings.
        val status = json.getInteger(JsonMsgLabel.auth_status.name)
        return status != null && status == SessionAuthState.ACCEPTED.number &&
            json.getString(JsonMsgLabel.user_name.name) != null &&
            json.getString(JsonMsgLabel.session.name) != null &&
            json.getString(JsonMsgLabel.nas_ip.name) != null
    }
}
