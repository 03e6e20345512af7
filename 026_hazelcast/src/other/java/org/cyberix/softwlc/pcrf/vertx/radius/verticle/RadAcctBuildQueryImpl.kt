/*
 * Builds the parameterized MySQL insert into radacct and its argument list from an accounting
 * message and the cached user session. radacctFields is the single ordered field list.
 * getInsertQuery walks it once through appendNames for the columns and once through appendValues
 * for the placeholders. appendArgs walks it again and produces one value per field. Strings
 * default to empty and are cut to each field's max, counters and durations are floored at zero,
 * and time columns come from one captured instant. The query text and the arguments line up only
 * because all three passes share this one array.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.EnumSet
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixSsidSecurity
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixSsidType
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.freeradius.FreeradConst.AcctFields
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils

class RadAcctBuildQueryImpl : RadAcctBuildQuery {
    /**
     * The pattern has no zone part, so each time column is written in the zone of the value passed
     * in and the database receives no offset.
     */
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    /**
     * This is the last fallback for acctinterval, used only when neither the session nor the
     * message supplies an interval.
     */
    private var defaultIntervalS = PcrfConst.DEFAULT_INTERVAL_S_DEFAULT
    private val logger: Logger = LoggerFactory.getLogger(RadAcctBuildQueryImpl::class.java)
    /**
     * Column order for the insert comes from AcctFields declaration order; removed columns are
     * left for the database to fill, and the same array drives names, placeholders and arguments.
     */
    private var radacctFields = EnumSet.allOf(
        AcctFields::class.java).apply {
            remove(AcctFields.groupname)
            remove(AcctFields.xascendsessionsvrkey)
            remove(AcctFields.radacctid)
        }.toTypedArray()

    /**
     * Appends " (", then every field but the last followed by ", ", then the last field and ") ".
     * For example, fields a, b, c give " (a, b, c) ". The last field is appended outside the loop,
     * so the array must hold at least one field.
     */
    override fun StringBuilder.appendNames() {
        append(BR_OPEN)
        (0 until radacctFields.indices.last).forEach { i ->
            append(radacctFields[i])
            append(SEP)
        }

        append(radacctFields[radacctFields.indices.last])
        append(BR_CLOSE)
    }

    override fun StringBuilder.appendValues() {
        append(VALUES)

        // One placeholder per field, e.g. three fields give "values (?, ?, ?) ".
        radacctFields.forEachIndexed { i, _ ->
            append('?')

            // The separator goes only between placeholders, never after the last one.
            if (i + 1 < radacctFields.size) {
                append(SEP)
            }
        }

        append(BR_CLOSE)
    }

    /**
     * Missing or null values fall back to defVal and are cut to max characters, e.g. max 3 turns
     * "abcdef" into "abc".
     */
    private fun JsonObject.getString(name: String, defVal: String, max: Int): String {
        // The two-argument getString here resolves to the JsonObject member, not to this
        // extension. The elvis also covers a key that is present with an explicit null, which the
        // member returns as null rather than as the default.
        var value = getString(name, defVal) ?: defVal
        // Length is counted in UTF-16 chars, the unit substring works in.
        if (value.length > max) value = value.substring(0, max)
        return value
    }

    /**
     * Returns exactly one value per field in radacctFields order; on an exception the remaining
     * values are null, so positions still match the placeholders.
     */
    override fun appendArgs(o: JsonObject, lruSession: UserSessionValue): JsonArray {
        // Values are appended strictly in radacctFields order. Each branch must add exactly one
        // element, or every later column would receive its neighbour's value.
        val array = JsonArray()
        try {
            // Captured once, so the stop, update and fallback start times in one row are equal and
            // acctsessiontime is measured against the same instant.
            val now = ZonedDateTime.now()

            radacctFields.forEach { field ->
                when (field) {
                    AcctFields.acctsessionid -> {
                        // The message's session label supplies the accounting session id.
                        array.add(o.getString(JsonMsgLabel.session.name, "", field.max))
                    }

                    AcctFields.acctuniqueid -> {
                        array.add(o.getString(JsonMsgLabel.acctuniqueid.name, "", field.max))
                    }

                    AcctFields.username -> {
                        array.add(o.getString(JsonMsgLabel.user_name.name, "", field.max))
                    }

                    AcctFields.domain -> {
                        // The domain is stored reversed character by character, after truncation
                        // to the column length.
                        array.add(StringBuffer(o.getString(JsonMsgLabel.user_domain.name, "", field.max)).reverse())
                    }

                    AcctFields.realm -> {
                        array.add(o.getString(JsonMsgLabel.realm.name, "", field.max))
                    }

                    AcctFields.nasipaddress -> {
                        array.add(o.getString(JsonMsgLabel.nas_ip.name, "", field.max))
                    }

                    AcctFields.nasportid -> {
                        array.add(o.getString(JsonMsgLabel.nasportid.name, "", field.max))
                    }

                    AcctFields.nasporttype -> {
                        array.add(o.getString(JsonMsgLabel.nasporttype.name, "", field.max))
                    }

                    AcctFields.acctstarttime -> {
                        val startDate = lruSession.getStartDate()
                        if (startDate != null) {
                            // The stored start instant is shown in the system zone so it matches
                            // the now-based times in the other columns.
                            array.add(formatter.format(startDate.atZoneSameInstant(ZoneId.systemDefault())))
                        } else {
                            // Without a stored start, the start time equals now, which matches the
                            // zero session time computed below.
                            array.add(formatter.format(now))
                        }
                    }

                    AcctFields.acctstoptime,
                    AcctFields.acctupdatetime,
                    -> {
                        // Both columns get the same captured instant.
                        array.add(formatter.format(now))
                    }

                    AcctFields.acctsessiontime -> {
                        val startDate = lruSession.getStartDate()
                        // With no stored start the session time is 0, since start and now
                        // coincide.
                        val startTime: Long = startDate?.toEpochSecond() ?: now.toEpochSecond()
                        // For example, a start at epoch second 1000 and now at 1600 give 600. A
                        // start later than now gives a negative difference, which is stored as 0.
                        array.add(clampToUInt(now.toEpochSecond() - startTime))
                    }

                    AcctFields.acctauthentic -> {
                        array.add(o.getString(JsonMsgLabel.acctauthentic.name, "", field.max))
                    }

                    AcctFields.connectinfo_start -> {
                        // A specific start value wins over the shared connectinfo value; stop
                        // below works the same way.
                        if (o.containsKey(JsonMsgLabel.connectinfoStart.name)) {
                            array.add(o.getString(JsonMsgLabel.connectinfoStart.name, "", field.max))
                        } else {
                            array.add(o.getString(JsonMsgLabel.connectinfo.name, "", field.max))
                        }
                    }

                    AcctFields.connectinfo_stop -> {
                        if (o.containsKey(JsonMsgLabel.connectinfoStop.name)) {
                            array.add(o.getString(JsonMsgLabel.connectinfoStop.name, "", field.max))
                        } else {
                            array.add(o.getString(JsonMsgLabel.connectinfo.name, "", field.max))
                        }
                    }

                    AcctFields.acctinputoctets -> {
                        // Only the 64-bit counters are read; negative values become 0.
                        val value: Long = o.getLong(JsonMsgLabel.input_octets_64.name, 0L)
                        array.add(clampToUInt(value))
                    }

                    AcctFields.acctoutputoctets -> {
                        val value: Long = o.getLong(JsonMsgLabel.output_octets_64.name, 0L)
                        array.add(clampToUInt(value))
                    }

                    AcctFields.calledstationid -> {
                        val calledStationId = o.getString(JsonMsgLabel.calledstationid.name)
                        if (calledStationId != null) {
                            // A present value is reformatted by MacUtils.radiusFormatMac and is
                            // not cut to field.max; an absent one becomes the empty string.
                            array.add(MacUtils.radiusFormatMac(calledStationId))
                        } else {
                            array.add("")
                        }
                    }

                    AcctFields.callingstationid -> {
                        val callingStationId = o.getString(JsonMsgLabel.callingstationid.name)
                        // Handled the same way as the called station id.
                        if (callingStationId != null) {
                            array.add(MacUtils.radiusFormatMac(callingStationId))
                        } else {
                            array.add("")
                        }
                    }

                    AcctFields.acctterminatecause -> {
                        array.add(o.getString(JsonMsgLabel.acctterminatecause.name, "", field.max))
                    }

                    AcctFields.servicetype -> {
                        // Written as empty text whatever the message holds.
                        array.add("")
                    }

                    AcctFields.framedprotocol -> {
                        array.add(o.getString(JsonMsgLabel.framedprotocol.name, "", field.max))
                    }

                    AcctFields.framedipaddress -> {
                        array.add(o.getString(JsonMsgLabel.framedipaddress.name, "", field.max))
                    }

                    AcctFields.inputpacketsdrop -> {
                        // Drop and loss counters default to 0 when absent and get the same zero
                        // floor as the octet counters.
                        array.add(clampToUInt(o.getLong(JsonMsgLabel.inputpacketsdrop.name, 0L)))
                    }

                    AcctFields.outputpacketsdrop -> {
                        array.add(clampToUInt(o.getLong(JsonMsgLabel.outputpacketsdrop.name, 0L)))
                    }

                    AcctFields.inputbytesdrop -> {
                        array.add(clampToUInt(o.getLong(JsonMsgLabel.inputbytesdrop.name, 0L)))
                    }

                    AcctFields.outputbytesdrop -> {
                        array.add(clampToUInt(o.getLong(JsonMsgLabel.outputbytesdrop.name, 0L)))
                    }

                    AcctFields.outputpacketlost -> {
                        array.add(clampToUInt(o.getLong(JsonMsgLabel.outputpacketlost.name, 0L)))
                    }

                    AcctFields.acctstartdelay,
                    AcctFields.acctstopdelay,
                    -> {
                        // Both delay columns take the single acctdelay value.
                        array.add(clampToUInt(o.getLong(JsonMsgLabel.acctdelay.name, 0L)))
                    }

                    AcctFields.acctl2interface -> {
                        array.add(o.getString(JsonMsgLabel.l2interface.name, "", field.max))
                    }

                    AcctFields.acctapdomain -> {
                        // Reversed like the user domain.
                        array.add(StringBuffer(o.getString(JsonMsgLabel.ap_domain.name, "", field.max)).reverse())
                    }

                    AcctFields.acctapid -> {
                        array.add(o.getString(JsonMsgLabel.ap_id.name, "", field.max))
                    }

                    AcctFields.acctssid -> {
                        array.add(o.getString(JsonMsgLabel.ssid_name.name, "", field.max))
                    }

                    AcctFields.acctinterval -> {
                        // Priority: interval stored in the session, then the message, then
                        // defaultIntervalS.
                        val storedInterval = lruSession.getAcctinterval()
                            ?: o.getInteger(JsonMsgLabel.acctinterval.name)
                            ?: defaultIntervalS

                        array.add(clampToUInt(storedInterval))
                    }

                    AcctFields.security -> {
                        // getLong with a default only returns null when the key is present with a
                        // null value, which the !! turns into an exception caught below.
                        val security = o.getLong(JsonMsgLabel.ssid_security.name, Attr_CyberixSsidSecurity.PlainText)!!
                        // Stored as a number; when the key is absent it defaults to the PlainText
                        // value from the vendor dictionary.
                        array.add(security)
                    }

                    AcctFields.ssidtype -> {
                        // Defaults to the Hotspot value when the key is absent; as with security,
                        // a present null becomes an exception through !!.
                        val ssidType = o.getLong(JsonMsgLabel.ssid_type.name, Attr_CyberixSsidType.Hotspot)!!
                        array.add(ssidType)
                    }

                    else -> {
                        // Keeps the argument count equal to the placeholder count for fields
                        // without a mapping.
                        array.addNull()
                        // Logged once per unmapped field on every call.
                        logger.error("Unsupported field '{}'", field)
                    }
                }
            }
        } catch (e: Exception) {
            logger.error("Error while process arguments {} for {}", e, radacctFields.contentToString(), o)
            // Pads with nulls after the last value that was added. For example, with 40 fields and
            // a failure while computing the 10th, nine values are kept and 31 nulls follow.
            while (array.size() < radacctFields.size) array.addNull()
        }
        logger.debug("Args: {}", array)
        return array
    }

    /**
     * With fields a and b this gives "insert into radacct (a, b) values (?, ?) ". The leading
     * space of BR_OPEN separates the table name, and the trailing space of BR_CLOSE separates the
     * values keyword.
     */
    override fun getInsertQuery(): String =
        StringBuilder(INSERT_INTO_RADACCT).apply { appendNames() }.apply { appendValues() }.toString()

    /**
     * Negative counters and durations are stored as 0; values above the unsigned 32-bit range pass
     * unchanged.
     */
    private fun clampToUInt(number: Long): Long = if (number < 0L) 0L else number
    /**
     * Int counterpart with the same zero floor.
     */
    private fun clampToUInt(number: Int): Int = if (number < 0) 0 else number

    /**
     * The spacing lives in these constants: BR_OPEN starts with a space and BR_CLOSE ends with
     * one, so the pieces join without extra separators.
     */
    companion object {
        private const val BR_OPEN = " ("
        private const val SEP = ", "
        private const val BR_CLOSE = ") "
        private const val VALUES = "values ("
        private const val INSERT_INTO_RADACCT = "insert into radacct"
    }
}
