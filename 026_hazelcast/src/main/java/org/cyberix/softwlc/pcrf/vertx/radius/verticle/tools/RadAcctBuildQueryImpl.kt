/*
 * Builds a parameterised SQL insert into the radacct table, together with the matching list of
 * bind values taken from a JSON accounting message and the cached user session. The column set is
 * fixed once at construction and kept in radacctFields. getInsertQuery runs appendNames and
 * appendValues, which write the column list and one placeholder per column by walking that array.
 * appendArgs walks the same array in the same order, so argument i always binds to column i.
 * String values are cut to each field's max length, and numeric counters are raised to zero when
 * negative.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.tools

import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Arrays
import java.util.EnumSet

import net.jradius.dictionary.vsa_cyberix.Attr_CyberixSsidSecurity
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixSsidType

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.freeradius.FreeradConst.AcctFields
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils

class RadAcctBuildQueryImpl : RadAcctBuildQuery
{
    // Formats the start, stop and update timestamps; a LocalDateTime carries no zone, so it is
    // written exactly as held.
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    // Fallback for acctinterval, used only when neither the session nor the message supplies an
    // interval.
    private var defaultIntervalS = PcrfConst.DEFAULT_INTERVAL_S_DEFAULT
    private val logger: Logger = LogManager.getLogger(RadAcctBuildQueryImpl::class.java)

    // Assigned once in init. Its order fixes both the column order of the query and the order of
    // the arguments built by appendArgs.
    private var radacctFields: Array<AcctFields>

    // Fragments for the SQL text; with them getInsertQuery yields "insert into radacct (a, b)
    // values (?, ?) ".
    companion object
    {
        private const val BR_OPEN = " ("
        private const val SEP = ", "
        private const val BR_CLOSE = ") "
        private const val VALUES = "values ("
        private const val INSERT_INTO_RADACCT = "insert into radacct"
    }

    init
    {
        // EnumSet iterates in ordinal order, so the resulting array follows the declaration order
        // of AcctFields.
        val allRadacct = EnumSet.allOf(AcctFields::class.java)

        // These three columns are removed before the array is built, so the insert neither names
        // nor binds them.
        allRadacct.remove(AcctFields.groupname)
        allRadacct.remove(AcctFields.xascendsessionsvrkey)
        allRadacct.remove(AcctFields.radacctid)
        radacctFields = allRadacct.toTypedArray()
    }

    // Puts SEP after every name except the last. It expects radacctFields to be non-empty; with an
    // empty array, radacctFields[size - 1] would throw.
    override fun StringBuilder.appendNames()
    {
        append(BR_OPEN)
        for (i in 0 until radacctFields.size - 1)
        {
            append(radacctFields[i])
            append(SEP)
        }
        append(radacctFields[radacctFields.size - 1])
        append(BR_CLOSE)
    }

    // Writes one '?' per field with separators only between them; three fields give "values (?, ?,
    // ?) ".
    override fun StringBuilder.appendValues()
    {
        append(VALUES)
        for ((i, f) in radacctFields.withIndex())
        {
            append('?')
            if (i + 1 < radacctFields.size)
                append(SEP)
        }
        append(BR_CLOSE)
    }

    // Returns the named value or defVal, truncated to at most max characters; with max 5,
    // "abcdefg" becomes "abcde".
    private fun getString(json: JsonObject, name: String, defVal: String, max: Int): String
    {
        var value: String? = json.getString(name, defVal)

        // When the key is present with an explicit JSON null, the value comes back as null instead
        // of defVal, so the default is applied here.
        if (value == null)
            value = defVal

        if (value.length > max)
            value = value.substring(0, max)

        return value
    }

    // Produces exactly one entry per field, in radacctFields order, to bind against the
    // placeholders from getInsertQuery. If an exception is thrown partway, it is logged and the
    // remaining entries are filled with null, so positions still match the placeholders.
    override fun appendArgs(o: JsonObject, lruSession: UserSessionValue): JsonArray
    {
        val result = JsonArray()

        try
        {
            // Read once, so the start fallback, session time, stop time and update time all share
            // one instant; without a session start date, the session time comes out as 0.
            val now = LocalDateTime.now()

            // Each branch adds exactly one element; adding none or two would shift every later
            // argument against its placeholder.
            for (i in 0 until radacctFields.size)
            {
                val field = radacctFields[i]

                when (field)
                {
                    // For plain string columns, a missing key becomes an empty string cut to the
                    // column's max length.
                    AcctFields.acctsessionid ->
                        result.add(getString(o, JsonMsgLabel.session.name, "", field.max))

                    AcctFields.acctuniqueid ->
                        result.add(getString(o, JsonMsgLabel.acctuniqueid.name, "", field.max))

                    AcctFields.username ->
                        result.add(getString(o, JsonMsgLabel.user_name.name, "", field.max))

                    AcctFields.domain ->
                    {
                        // domain is stored in reversed form
                        val sb = StringBuffer(getString(o, JsonMsgLabel.user_domain.name, "", field.max))
                        // The string is truncated first and then reversed character by character,
                        // so "ab.cd" is stored as "dc.ba".
                        result.add(sb.reverse().toString())
                    }

                    AcctFields.realm ->
                        result.add(getString(o, JsonMsgLabel.realm.name, "", field.max))

                    AcctFields.nasipaddress ->
                        result.add(getString(o, JsonMsgLabel.nas_ip.name, "", field.max))

                    AcctFields.nasportid ->
                        result.add(getString(o, JsonMsgLabel.nasportid.name, "", field.max))

                    AcctFields.nasporttype ->
                        result.add(getString(o, JsonMsgLabel.nasporttype.name, "", field.max))

                    AcctFields.acctstarttime ->
                    {
                        // If the session has no start date, the start time becomes the current
                        // time, making it equal to the stop time.
                        val startDate = lruSession.startDate

                        if (startDate != null)
                            result.add(formatter.format(startDate))
                        else
                            result.add(formatter.format(now))
                    }

                    AcctFields.acctsessiontime ->
                    {
                        var startTime: Long?
                        val startDate = lruSession.startDate

                        // Both instants are converted with the same UTC offset, so their
                        // difference is a plain count of seconds; a start of 10:00:00 and a now of
                        // 10:05:30 give 330.
                        if (startDate != null)
                            startTime = startDate.toEpochSecond(ZoneOffset.UTC)
                        else
                            startTime = now.toEpochSecond(ZoneOffset.UTC)

                        val sessionTime = now.toEpochSecond(ZoneOffset.UTC) - startTime
                        // A start date later than now gives a negative difference, which is stored
                        // as 0.
                        result.add(clampToUInt(sessionTime))
                    }

                    AcctFields.acctauthentic ->
                        result.add(getString(o, JsonMsgLabel.acctauthentic.name, "", field.max))

                    AcctFields.connectinfo_start ->
                    {
                        // The specific key wins whenever it exists, even when its value is null;
                        // in that case getString yields "" rather than falling back to the generic
                        // connectinfo.
                        if (o.containsKey(JsonMsgLabel.connectinfoStart.name))
                            result.add(getString(o, JsonMsgLabel.connectinfoStart.name, "", field.max))
                        else
                            result.add(getString(o, JsonMsgLabel.connectinfo.name, "", field.max))
                    }

                    AcctFields.connectinfo_stop ->
                    {
                        if (o.containsKey(JsonMsgLabel.connectinfoStop.name))
                            result.add(getString(o, JsonMsgLabel.connectinfoStop.name, "", field.max))
                        else
                            result.add(getString(o, JsonMsgLabel.connectinfo.name, "", field.max))
                    }

                    AcctFields.acctinputoctets ->
                    {
                        // Reads the 64-bit counter, with 0 when the key is missing.
                        val l: Long = o.getLong(JsonMsgLabel.input_octets_64.name, 0)
                        result.add(clampToUInt(l))
                    }

                    AcctFields.acctoutputoctets ->
                    {
                        val l: Long = o.getLong(JsonMsgLabel.output_octets_64.name, 0)
                        result.add(clampToUInt(l))
                    }

                    AcctFields.calledstationid ->
                    {
                        // This value is not cut to field.max; a present value goes through
                        // MacUtils.radiusFormatMac, and a missing one becomes "".
                        val calledStationId = o.getString(JsonMsgLabel.calledstationid.name)
                        if (calledStationId != null)
                            result.add(MacUtils.radiusFormatMac(calledStationId))
                        else
                            result.add("")
                    }

                    AcctFields.callingstationid ->
                    {
                        val callingStationId = o.getString(JsonMsgLabel.callingstationid.name)
                        if (callingStationId != null)
                            result.add(MacUtils.radiusFormatMac(callingStationId))
                        else
                            result.add("")
                    }

                    // The stop time and the update time both take the same captured now.
                    AcctFields.acctstoptime -> result.add(formatter.format(now))

                    AcctFields.acctterminatecause ->
                        result.add(getString(o, JsonMsgLabel.acctterminatecause.name, "", field.max))

                    // servicetype is always bound as an empty string.
                    AcctFields.servicetype -> result.add("")

                    AcctFields.framedprotocol ->
                        result.add(getString(o, JsonMsgLabel.framedprotocol.name, "", field.max))

                    AcctFields.framedipaddress ->
                        result.add(getString(o, JsonMsgLabel.framedipaddress.name, "", field.max))

                    AcctFields.acctupdatetime -> result.add(formatter.format(now))

                    AcctFields.inputpacketsdrop ->
                    {
                        val l: Long = o.getLong(JsonMsgLabel.inputpacketsdrop.name, 0)
                        result.add(clampToUInt(l))
                    }

                    AcctFields.outputpacketsdrop ->
                    {
                        val l: Long = o.getLong(JsonMsgLabel.outputpacketsdrop.name, 0)
                        result.add(clampToUInt(l))
                    }

                    AcctFields.inputbytesdrop ->
                    {
                        val l: Long = o.getLong(JsonMsgLabel.inputbytesdrop.name, 0)
                        result.add(clampToUInt(l))
                    }

                    AcctFields.outputbytesdrop ->
                    {
                        val l: Long = o.getLong(JsonMsgLabel.outputbytesdrop.name, 0)
                        result.add(clampToUInt(l))
                    }

                    AcctFields.outputpacketlost ->
                    {
                        val l: Long = o.getLong(JsonMsgLabel.outputpacketlost.name, 0)
                        result.add(clampToUInt(l))
                    }

                    AcctFields.acctstartdelay, AcctFields.acctstopdelay ->
                    {
                        // Both delay columns receive the same acctdelay value from the message.
                        val l: Long = o.getLong(JsonMsgLabel.acctdelay.name, 0)
                        result.add(clampToUInt(l))
                    }

                    AcctFields.acctl2interface ->
                        result.add(getString(o, JsonMsgLabel.l2interface.name, "", field.max))

                    AcctFields.acctapdomain ->
                    {
                        // Truncated and then reversed, the same way as domain.
                        val sb = StringBuffer(getString(o, JsonMsgLabel.ap_domain.name, "", field.max))
                        result.add(sb.reverse().toString())
                    }

                    AcctFields.acctapid ->
                        result.add(getString(o, JsonMsgLabel.ap_id.name, "", field.max))

                    AcctFields.acctssid ->
                        result.add(getString(o, JsonMsgLabel.ssid_name.name, "", field.max))

                    AcctFields.acctinterval ->
                    {
                        // The session's interval takes precedence over the message's, which takes
                        // precedence over defaultIntervalS; for example, no session value and a
                        // message value of 300 give 300.
                        val storedInterval =
                            if (lruSession.getAcctinterval() != null)
                                lruSession.getAcctinterval()
                            else if (o.getInteger(JsonMsgLabel.acctinterval.name) != null)
                                o.getInteger(JsonMsgLabel.acctinterval.name)
                            else defaultIntervalS

                        // Uses the Int overload, so a negative interval is stored as 0.
                        result.add(clampToUInt(storedInterval))
                    }

                    AcctFields.security ->
                    {
                        // When the key is missing, the dictionary constant is the default; this
                        // value is bound without clamping, as is ssidtype.
                        val l: Long =
                            o.getLong(JsonMsgLabel.ssid_security.name, Attr_CyberixSsidSecurity.PlainText)
                        result.add(l)
                    }

                    AcctFields.ssidtype ->
                    {
                        val l: Long =
                            o.getLong(JsonMsgLabel.ssid_type.name, Attr_CyberixSsidType.Hotspot)
                        result.add(l)
                    }

                    else ->
                    {
                        // A field without its own branch still gets a null, so the following
                        // positions stay aligned; the error is logged on every call.
                        result.addNull()
                        logger.error("Unsupported field '$field'")
                    }
                }
            }
        }
        catch (e: Exception)
        {
            // Logs every column name together with the full incoming message.
            logger.error("Error while process arguments ${Arrays.toString(radacctFields)} for $o", e)

            // Pads with nulls up to one entry per column, so the caller still gets an array that
            // matches the placeholders.
            while (result.size() < radacctFields.size)
                result.addNull()
        }

        // The full argument list, including user data, is logged at debug level.
        logger.debug("Args: $result")

        return result
    }

    // Builds a new string on every call, from the same radacctFields order that appendArgs uses.
    override fun getInsertQuery(): String
    {
        return StringBuilder(INSERT_INTO_RADACCT)
            .apply { appendNames(); appendValues() }
            .toString()
    }

    // Only negative values change, and they become 0; values beyond the unsigned 32-bit range,
    // such as 5000000000, pass through unchanged.
    private fun clampToUInt(number: Long): Long
    {
        if (number < 0)
            return 0

        return number
    }

    // Int overload, used for the acctinterval value; -1 becomes 0.
    private fun clampToUInt(number: Int): Int
    {
        if (number < 0)
            return 0

        return number
    }
}
