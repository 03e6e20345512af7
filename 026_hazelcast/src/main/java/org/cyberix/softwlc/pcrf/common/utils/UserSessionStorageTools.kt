/*
 * Moves PCRF user sessions between the MySQL tables sessions and l2_sessions and UserSessionValue
 * objects, and builds a UserSessionValue from a JSON message. The blocking load runs
 * loadSessionByKeyWithoutL2 to find the row by its session, NAS IP and VRF and map it through
 * mapResultSetToSession, then loadL2SessionsBySessionId attaches the per-interface counters found
 * under that row's id. storeSession writes the other way: it upserts the sessions row, then
 * replaces that row's l2_sessions rows under the same id. rxLoadL2SessionsBySessionId and
 * mapResultArrayToSession do the same reads on a Vert.x SQLConnection, whose rows are zero-based
 * JsonArrays. Every method reads columns by position, so the SELECT lists and the index reads must
 * change together, and the connection is always supplied by the caller and never closed here.
 */
package org.cyberix.softwlc.pcrf.common.utils

import io.reactivex.Single
import io.vertx.core.impl.NoStackTraceThrowable
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.kotlin.core.json.get
import io.vertx.reactivex.ext.sql.SQLConnection
import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Statement
import java.sql.Timestamp
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Date
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.utils.PreparedStatementExtensions.setIntOrDefault
import org.cyberix.softwlc.pcrf.common.utils.PreparedStatementExtensions.setIntOrNull
import org.cyberix.softwlc.pcrf.common.utils.PreparedStatementExtensions.setLongOrNull
import org.cyberix.softwlc.pcrf.common.utils.PreparedStatementExtensions.setStringOrNull
import org.cyberix.softwlc.pcrf.common.utils.PreparedStatementExtensions.setTimestampOrNull
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionL2
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.intellij.lang.annotations.Language

@Suppress("EXPERIMENTAL_API_USAGE", "SqlResolve")
class UserSessionStorageTools private constructor() {
    /**
     * The sessions SELECT lists id, nas_ip, vrf and session first (positions 1 to 4), so the value
     * mappers start at position 5 with user_name and end at 38 with idle_timeout; a JsonArray row
     * holds the same column at that position minus one.
     */
    companion object {
        //language=SQL
        const val LOAD_USER_SESSION_BASE_QUERY = """
            SELECT id, nas_ip, vrf, session, user_name, user_domain, l2interface,
            tariff, tariff_domain, ap_domain, auth_status, acct_status,
            mac, acctinterval, session_timeout, last_activity, start_date, stop_date, auth_date,
            acctsessiontime, calledstationid, framedipaddress, framedprotocol, nasportid, nasporttype,
            acctssid, connectinfoStart, connectinfoStop, subscriber_version, advertising,
            ap_bytes_input_octets_64,ap_bytes_output_octets_64,ap_bytes_inputpacketsdrop,
            ap_bytes_outputpacketsdrop,ap_bytes_inputbytesdrop,ap_bytes_outputbytesdrop,
            ap_bytes_outputpacketlost, idle_timeout FROM sessions
        """

        /**
         * The WHERE placeholders come in the order session, nas_ip, vrf, which is the order
         * loadSessionByKeyWithoutL2 binds them in.
         */
        @Language("SQL")
        const val LOAD_USER_SESSION_BY_KEY = """
             $LOAD_USER_SESSION_BASE_QUERY WHERE session=? AND nas_ip=? AND vrf=?
        """

        /**
         * Columns 1 to 8 (l2interface and seven counters) are read by position in both l2 loaders;
         * session_id is the sessions.id of the owning row.
         */
        @Language("SQL")
        const val LOAD_USER_L2_SESSIONS = """
            SELECT l2interface, inputoctets, outputoctets, inputpacketsdrop, outputpacketsdrop, inputbytesdrop,
            outputbytesdrop, outputpacketlost FROM l2_sessions WHERE session_id=?
        """

        /**
         * Binds 37 placeholders, with the key columns in the order session, vrf, nas_ip, unlike
         * the WHERE clauses of the other statements. On a duplicate key the existing row is
         * updated in place with every listed column except session, vrf and nas_ip, so its id
         * stays the same.
         */
        @Language("SQL")
        const val INSERT_SESSION_BY_KEY_ON_DUPLICATE_UPDATE = """
            INSERT INTO sessions(session, vrf, nas_ip, user_name, user_domain, l2interface, tariff, tariff_domain,
             ap_domain, auth_status, acct_status, mac, acctinterval, session_timeout, last_activity,
             start_date, stop_date, auth_date,
             acctsessiontime, calledstationid, framedipaddress, framedprotocol,
             nasportid, nasporttype, acctssid, connectinfoStart, connectinfoStop,
             subscriber_version, advertising, ap_bytes_input_octets_64, ap_bytes_output_octets_64,
             ap_bytes_inputpacketsdrop, ap_bytes_outputpacketsdrop, ap_bytes_inputbytesdrop,
             ap_bytes_outputbytesdrop, ap_bytes_outputpacketlost, idle_timeout)
             VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
             ?, ?, ?, ?)
             ON DUPLICATE KEY UPDATE user_name = VALUES(user_name),
             user_domain = VALUES(user_domain),
             l2interface = VALUES(l2interface),
             tariff = VALUES(tariff),
             tariff_domain = VALUES(tariff_domain),
             ap_domain = VALUES(ap_domain),
             auth_status = VALUES(auth_status),
             acct_status = VALUES(acct_status),
             mac = VALUES(mac),
             acctinterval = VALUES(acctinterval),
             session_timeout = VALUES(session_timeout),
             last_activity = VALUES(last_activity),
             start_date = VALUES(start_date),
             stop_date = VALUES(stop_date),
             auth_date = VALUES(auth_date),
             acctsessiontime = VALUES(acctsessiontime),
             calledstationid = VALUES(calledstationid),
             framedipaddress = VALUES(framedipaddress),
             framedprotocol = VALUES(framedprotocol),
             nasportid = VALUES(nasportid),
             nasporttype = VALUES(nasporttype),
             acctssid = VALUES(acctssid),
             connectinfoStart = VALUES(connectinfoStart),
             connectinfoStop = VALUES(connectinfoStop),
             subscriber_version = VALUES(subscriber_version),
             advertising = VALUES(advertising),
             ap_bytes_input_octets_64 = VALUES(ap_bytes_input_octets_64),
             ap_bytes_output_octets_64 = VALUES(ap_bytes_output_octets_64),
             ap_bytes_inputpacketsdrop = VALUES(ap_bytes_inputpacketsdrop),
             ap_bytes_outputpacketsdrop = VALUES(ap_bytes_outputpacketsdrop),
             ap_bytes_inputbytesdrop = VALUES(ap_bytes_inputbytesdrop),
             ap_bytes_outputbytesdrop = VALUES(ap_bytes_outputbytesdrop),
             ap_bytes_outputpacketlost = VALUES(ap_bytes_outputpacketlost),
             idle_timeout = VALUES(idle_timeout)
        """

        /**
         * On a duplicate key only the seven counters change; session_id and l2interface stay as
         * they are.
         */
        @Language("SQL")
        const val UPSERT_L2_SESSION = """
            INSERT INTO l2_sessions(session_id, l2interface, inputoctets, outputoctets, inputpacketsdrop,
                outputpacketsdrop, inputbytesdrop, outputbytesdrop, outputpacketlost)
                VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON DUPLICATE KEY UPDATE
                inputoctets = VALUES(inputoctets),
                outputoctets = VALUES(outputoctets),
                inputpacketsdrop = VALUES(inputpacketsdrop),
                outputpacketsdrop = VALUES(outputpacketsdrop),
                inputbytesdrop = VALUES(inputbytesdrop),
                outputbytesdrop = VALUES(outputbytesdrop),
                outputpacketlost = VALUES(outputpacketlost)
            """

        /**
         * Removes every l2 row of one session; storeSession runs it before inserting the current
         * set.
         */
        @Language("SQL")
        const val DELETE_L2_SESSIONS_BY_SESSION_ID = "DELETE FROM l2_sessions WHERE session_id=?"

        /**
         * Placeholders in the same order as LOAD_USER_SESSION_BY_KEY: session, nas_ip, vrf.
         */
        const val DELETE_SESSION_BY_KEY = "DELETE FROM sessions WHERE session=? AND nas_ip=? AND vrf=?"

        /**
         * Returns the session with its l2 counters, or null. Null covers both "no row for this
         * key" and any error, because every Throwable is logged and swallowed, so callers cannot
         * tell the two apart.
         */
        fun loadUserSessionByKey(key: SessionKey, connection: Connection, logger: Logger): UserSessionValue? {
            try {
                // The elvis return ends the method with null when no sessions row matches;
                // otherwise the row id is kept to find the l2 rows.
                val (sessionId, userSessionValue) = loadSessionByKeyWithoutL2(key, connection) ?: return null
                val l2Sessions = loadL2SessionsBySessionId(sessionId, connection)
                // With no l2 rows, l2interfaceSession keeps whatever value UserSessionValue starts
                // with instead of being replaced by an empty map.
                if (l2Sessions.isNotEmpty()) {
                    userSessionValue.l2interfaceSession = l2Sessions
                }
                return userSessionValue
            } catch (e: Throwable) {
                logger.error("Error while load user session {}", key, e)
                return null
            }
        }

        /**
         * Reads the first sessions row that matches the key and returns its id with the mapped
         * value, or null when there is none. SQLExceptions reach the caller.
         */
        @Throws(SQLException::class)
        fun loadSessionByKeyWithoutL2(sessionKey: SessionKey, connection: Connection): Pair<Long, UserSessionValue>? {
            val sessionId = sessionKey.sessionId
            val nasIp = sessionKey.brasIp
            val vrf = sessionKey.vrf
            val ps = connection.prepareStatement(LOAD_USER_SESSION_BY_KEY)
            // use closes the statement, and the inner use closes the result set, even when the
            // return inside them leaves the method early.
            ps.use {
                ps.setString(1, sessionId)
                ps.setString(2, nasIp)
                ps.setString(3, vrf)
                val resultSet = ps.executeQuery()
                resultSet.use {
                    // Only the first matching row is read; any further rows are ignored.
                    if (resultSet.next()) {
                        val id = resultSet.getLong(1)
                        val userSessionValue = mapResultSetToSession(resultSet)
                        return Pair(id, userSessionValue)
                    }
                }
            }
            return null
        }

        /**
         * Upserts the sessions row for the key and, when the value has l2 counters, replaces that
         * row's l2_sessions rows with them. The delete and the inserts run on the caller's
         * connection with its own auto-commit setting, which this method does not change.
         */
        @Throws(SQLException::class)
        fun storeSession(key: SessionKey, value: UserSessionValue, connection: Connection) {
            connection.prepareStatement(
                INSERT_SESSION_BY_KEY_ON_DUPLICATE_UPDATE,
                Statement.RETURN_GENERATED_KEYS
            ).use { sessionStatement ->
                sessionStatement.setString(1, key.sessionId)
                // The VRF goes to placeholder 2 and the BRAS IP to 3, matching the INSERT's column
                // order (session, vrf, nas_ip).
                sessionStatement.setString(2, key.vrf)
                sessionStatement.setString(3, key.brasIp)
                sessionStatement.setString(4, value.name)
                sessionStatement.setString(5, value.domain)
                sessionStatement.setStringOrNull(6, value.l2interface)
                sessionStatement.setStringOrNull(7, value.tariff)
                sessionStatement.setStringOrNull(8, value.tariffDomain)
                sessionStatement.setStringOrNull(9, value.apDomain)
                // Nullable ints and longs are bound through the OrNull helpers, so a null here
                // reaches the column as NULL rather than 0.
                sessionStatement.setIntOrNull(10, value.authStatus)
                sessionStatement.setIntOrNull(11, value.acctStatus)
                sessionStatement.setStringOrNull(12, value.mac)
                sessionStatement.setIntOrNull(13, value.acctinterval)
                sessionStatement.setLongOrNull(14, value.sessionTimeout)
                sessionStatement.setTimestampOrNull(15, value.lastActivity)
                sessionStatement.setTimestampOrNull(16, value.startDate)
                sessionStatement.setTimestampOrNull(17, value.stopDate)
                sessionStatement.setTimestampOrNull(18, value.authDate)
                sessionStatement.setLongOrNull(19, value.acctSessionTime)
                sessionStatement.setStringOrNull(20, value.calledStationId)
                sessionStatement.setStringOrNull(21, value.framedIpAddress)
                sessionStatement.setStringOrNull(22, value.framedProtocol)
                sessionStatement.setStringOrNull(23, value.nasPortId)
                sessionStatement.setStringOrNull(24, value.nasPortType)
                sessionStatement.setStringOrNull(25, value.acctSsid)
                sessionStatement.setStringOrNull(26, value.connectInfoStart)
                sessionStatement.setStringOrNull(27, value.connectInfoStop)
                sessionStatement.setIntOrNull(28, value.subscriberVersion)
                // advertising uses the OrDefault helper with 0 instead of an OrNull helper.
                sessionStatement.setIntOrDefault(29, value.advertising, 0)

                // The AP byte counters fill placeholders 30 to 36 in the same order as the
                // ap_bytes_* columns of the INSERT, and idle_timeout takes the last placeholder,
                // 37.
                val apSessionBytes = value.apSessionBytes
                sessionStatement.setLongOrNull(30, apSessionBytes.inputoctets)
                sessionStatement.setLongOrNull(31, apSessionBytes.outputoctets)
                sessionStatement.setLongOrNull(32, apSessionBytes.inputpacketsdrop)
                sessionStatement.setLongOrNull(33, apSessionBytes.outputpacketsdrop)
                sessionStatement.setLongOrNull(34, apSessionBytes.inputbytesdrop)
                sessionStatement.setLongOrNull(35, apSessionBytes.outputbytesdrop)
                sessionStatement.setLongOrNull(36, apSessionBytes.outputpacketlost)
                sessionStatement.setLongOrNull(37, value.idleTimeout)
                // Runs for every value, including one with no l2 counters; the l2 step below is
                // skipped entirely when the map is empty.
                sessionStatement.executeUpdate()

                val l2interfaceSessions = value.l2interfaceSession
                if (l2interfaceSessions.isNotEmpty()) {
                    // With ON DUPLICATE KEY UPDATE the generated key is only surely returned for a
                    // fresh insert; when an existing row is updated the driver may return no key,
                    // and then the id is looked up by the session key instead.
                    val generatedKeys = sessionStatement.generatedKeys
                    // The fallback costs a second query that reads and maps the whole row, though
                    // only its id is used.
                    val sessionId = if (generatedKeys.next()) generatedKeys.getLong(1)
                        else loadSessionByKeyWithoutL2(key, connection)?.first
                    if (sessionId != null) {
                        // Existing l2 rows of the session are replaced by the current set.
                        connection.prepareStatement(DELETE_L2_SESSIONS_BY_SESSION_ID).use { deleteStatement ->
                            deleteStatement.setLong(1, sessionId)
                            deleteStatement.executeUpdate()
                        }
                        // All l2 rows go into one batch that runs once with executeBatch, after
                        // the delete, so interfaces missing from the current map do not survive.
                        connection.prepareStatement(
                            UPSERT_L2_SESSION
                        ).use { l2SessionStatement ->
                            for ((l2Interface, userSessionL2) in l2interfaceSessions) {
                                l2SessionStatement.setLong(1, sessionId)
                                l2SessionStatement.setString(2, l2Interface)
                                // Every l2 counter must be non-null: a null one throws at this
                                // line, after the sessions row and the delete have already run.
                                l2SessionStatement.setLong(3, userSessionL2.inputoctets!!)
                                l2SessionStatement.setLong(4, userSessionL2.outputoctets!!)
                                l2SessionStatement.setLong(5, userSessionL2.inputpacketsdrop!!)
                                l2SessionStatement.setLong(6, userSessionL2.outputpacketsdrop!!)
                                l2SessionStatement.setLong(7, userSessionL2.inputbytesdrop!!)
                                l2SessionStatement.setLong(8, userSessionL2.outputbytesdrop!!)
                                l2SessionStatement.setLong(9, userSessionL2.outputpacketlost!!)
                                l2SessionStatement.addBatch()
                            }
                            l2SessionStatement.executeBatch()
                        }
                    } else {
                        // Thrown only when l2 sessions exist but no id could be found; an empty l2
                        // map skips key lookup entirely, so a plain update never fails here.
                        throw NoStackTraceThrowable("Failed to get generated Session Id to insert l2-sessions")
                    }
                }
            }
        }

        /**
         * Builds a map from l2interface to counters for one sessions id; it is empty when the
         * session has no l2 rows. A NULL counter column reads as 0 through getLong.
         */
        @Throws(SQLException::class)
        fun loadL2SessionsBySessionId(sessionId: Long, connection: Connection): Map<String, UserSessionL2> {
            val l2Sessions = HashMap<String, UserSessionL2>()
            connection.prepareStatement(LOAD_USER_L2_SESSIONS).use { ps ->
                ps.setLong(1, sessionId)
                ps.executeQuery().use { resultSet ->
                    while (resultSet.next()) {
                        val l2Interface = resultSet.getString(1)
                        val inputOctets = resultSet.getLong(2)
                        val outputOctets = resultSet.getLong(3)
                        val inputPacketsDrop = resultSet.getLong(4)
                        val outputPacketsDrop = resultSet.getLong(5)
                        val inputBytesDrop = resultSet.getLong(6)
                        val outputBytesDrop = resultSet.getLong(7)
                        val outputPacketLost = resultSet.getLong(8)
                        val userSessionL2 = UserSessionL2().apply {
                            this.inputoctets = inputOctets
                            this.outputoctets = outputOctets
                            this.inputpacketsdrop = inputPacketsDrop
                            this.outputpacketsdrop = outputPacketsDrop
                            this.inputbytesdrop = inputBytesDrop
                            this.outputbytesdrop = outputBytesDrop
                            this.outputpacketlost = outputPacketLost
                        }
                        // If two rows share an l2interface, the later row replaces the earlier one
                        // in the map.
                        l2Sessions[l2Interface] = userSessionL2
                    }
                }
            }
            return l2Sessions
        }

        /**
         * Reactive counterpart of loadL2SessionsBySessionId. The LinkedHashMap keeps the rows in
         * query order, and an absent or empty result gives an empty map.
         */
        fun rxLoadL2SessionsBySessionId(sessionId: Long, connection: SQLConnection): Single<Map<String, UserSessionL2>> {
            return connection.rxQueryWithParams(LOAD_USER_L2_SESSIONS, JsonArray().add(sessionId))
                .map {
                    val resultMap = LinkedHashMap<String, UserSessionL2>()
                    // results can be null on the result set, hence the safe call before the
                    // emptiness check.
                    if (it.results?.isNotEmpty() == true) {
                        for (element in it.results) {
                            val res = element as JsonArray
                            val l2Interface = res.getString(0)
                            // JsonArray.getLong returns null for an SQL NULL, so here a missing
                            // counter stays null, whereas the JDBC loader reads it as 0.
                            val inputOctets = res.getLong(1)
                            val outputOctets = res.getLong(2)
                            val inputPacketsDrop = res.getLong(3)
                            val outputPacketsDrop = res.getLong(4)
                            val inputBytesDrop = res.getLong(5)
                            val outputBytesDrop = res.getLong(6)
                            val outputPacketLost = res.getLong(7)
                            val userSessionL2 = UserSessionL2().apply {
                                this.inputoctets = inputOctets
                                this.outputoctets = outputOctets
                                this.inputpacketsdrop = inputPacketsDrop
                                this.outputpacketsdrop = outputPacketsDrop
                                this.inputbytesdrop = inputBytesDrop
                                this.outputbytesdrop = outputBytesDrop
                                this.outputpacketlost = outputPacketLost
                            }
                            resultMap[l2Interface] = userSessionL2
                        }
                    }
                    resultMap
                }
        }

        /**
         * Goes through epoch milliseconds and the JVM default time zone, so precision below a
         * millisecond is dropped and the same stored value maps to different local times on hosts
         * in different zones.
         */
        private fun lookupLocalDateTime(timestamp: Timestamp?): LocalDateTime? {
            return if (timestamp != null) {
                val instant = Instant.ofEpochMilli(timestamp.time)
                LocalDateTime.ofInstant(instant, ZoneOffset.systemDefault())
            } else null
        }


        /**
         * Expects ISO local date-time text, such as LocalDateTime.toString gives; text with an
         * offset or in another format throws DateTimeParseException.
         */
        private fun lookupLocalDateTime(dateTime: String?): LocalDateTime? {
            return if (dateTime != null) {
                LocalDateTime.parse(dateTime)
            } else null
        }

        /**
         * Maps the current row of a LOAD_USER_SESSION_BASE_QUERY result. The key columns and id
         * (positions 1 to 4) are not copied into the value, which holds only the session data.
         */
        fun mapResultSetToSession(resultSet: ResultSet): UserSessionValue {
            val username = resultSet.getString(5)
            val userDomain = resultSet.getString(6)
            val l2Interface = resultSet.getString(7)
            val tariff = resultSet.getString(8)
            val tariffDomain = resultSet.getString(9)
            val apDomain = resultSet.getString(10)
            // getInt and getLong return 0 for SQL NULL, so the status, interval and timeout fields
            // are checked with wasNull and read back as null; a null counter reads back as 0.
            val authStatus = resultSet.getInt(11).takeUnless { resultSet.wasNull() }
            val acctStatus = resultSet.getInt(12).takeUnless { resultSet.wasNull() }
            val mac = resultSet.getString(13)
            val acctInterval = resultSet.getInt(14).takeUnless { resultSet.wasNull() }
            val sessionTimeout = resultSet.getLong(15).takeUnless { resultSet.wasNull() }
            val lastActivity = lookupLocalDateTime(resultSet.getTimestamp(16))
            val startDate = lookupLocalDateTime(resultSet.getTimestamp(17))
            val stopDate = lookupLocalDateTime(resultSet.getTimestamp(18))
            val authDate = lookupLocalDateTime(resultSet.getTimestamp(19))
            val acctSessionTime = resultSet.getLong(20)
            val calledStationId = resultSet.getString(21)
            val framedIpAddress = resultSet.getString(22)
            val framedProtocol = resultSet.getString(23)
            val nasPortId = resultSet.getString(24)
            val nasPortType = resultSet.getString(25)
            val acctSsid = resultSet.getString(26)
            val connectInfoStart = resultSet.getString(27)
            val connectInfoStop = resultSet.getString(28)
            // subscriber_version and advertising are read without wasNull, so NULL in either
            // column comes back as 0 or false.
            val subscriberVersion = resultSet.getInt(29)
            val advertising = resultSet.getBoolean(30)

            val apBytesInputOctets64 = resultSet.getLong(31)
            val apBytesOutputOctets64 = resultSet.getLong(32)
            val apBytesInputPacketsDrop = resultSet.getLong(33)
            val apBytesOutputPacketsDrop = resultSet.getLong(34)
            val apBytesInputBytesDrop = resultSet.getLong(35)
            val apBytesOutputBytesDrop = resultSet.getLong(36)
            val apBytesOutputPacketsLost = resultSet.getLong(37)
            val idleTimeout = resultSet.getLong(38).takeUnless { resultSet.wasNull() }

            // apSessionBytes is always filled, with zeros when the ap_bytes_* columns are NULL, so
            // a loaded value never lacks it.
            val apBytes = UserSessionL2()
            apBytes.setAll(
                apBytesInputOctets64,
                apBytesOutputOctets64,
                apBytesInputPacketsDrop,
                apBytesOutputPacketsDrop,
                apBytesInputBytesDrop,
                apBytesOutputBytesDrop,
                apBytesOutputPacketsLost
            )

            return UserSessionValue().apply {
                this.apSessionBytes = apBytes;
                this.name = username
                this.domain = userDomain
                this.l2interface = l2Interface
                this.tariff = tariff
                this.tariffDomain = tariffDomain
                this.apDomain = apDomain
                this.authStatus = authStatus
                this.acctStatus = acctStatus
                this.mac = mac
                this.acctinterval = acctInterval
                this.sessionTimeout = sessionTimeout
                this.idleTimeout = idleTimeout
                this.lastActivity = lastActivity
                this.startDate = startDate
                this.stopDate = stopDate
                this.authDate = authDate
                this.acctSessionTime = acctSessionTime
                this.calledStationId = calledStationId
                this.framedIpAddress = framedIpAddress
                this.framedProtocol = framedProtocol
                this.nasPortId = nasPortId
                this.nasPortType = nasPortType
                this.acctSsid = acctSsid
                this.connectInfoStart = connectInfoStart
                this.connectInfoStop = connectInfoStop
                this.subscriberVersion = subscriberVersion
                // The boolean column becomes the 0 or 1 that UserSessionValue keeps; storeSession
                // writes that int back.
                this.advertising = if (advertising) 1 else 0
            }
        }

        /**
         * Same mapping as mapResultSetToSession, but for a JsonArray row from the Vert.x client,
         * where index n holds SQL column n+1. The date columns must arrive as ISO strings, because
         * lookupLocalDateTime(String) parses them.
         */
        fun mapResultArrayToSession(resultArray: JsonArray): UserSessionValue {
            val username = resultArray.getString(4)
            val userDomain = resultArray.getString(5)
            val l2Interface = resultArray.getString(6)
            val tariff = resultArray.getString(7)
            val tariffDomain = resultArray.getString(8)
            val apDomain = resultArray.getString(9)
            // getInteger and getLong return null for NULL, so here status, interval, timeout,
            // subscriber version and counters keep null instead of turning into 0 as in the JDBC
            // mapper.
            val authStatus = resultArray.getInteger(10)
            val acctStatus = resultArray.getInteger(11)
            val mac = resultArray.getString(12)
            val acctInterval = resultArray.getInteger(13)
            val sessionTimeout = resultArray.getLong(14)
            val lastActivity = lookupLocalDateTime(resultArray.getString(15))
            val startDate = lookupLocalDateTime(resultArray.getString(16))
            val stopDate = lookupLocalDateTime(resultArray.getString(17))
            val authDate = lookupLocalDateTime(resultArray.getString(18))
            val acctSessionTime = resultArray.getLong(19)
            val calledStationId = resultArray.getString(20)
            val framedIpAddress = resultArray.getString(21)
            val framedProtocol = resultArray.getString(22)
            val nasPortId = resultArray.getString(23)
            val nasPortType = resultArray.getString(24)
            val acctSsid = resultArray.getString(25)
            val connectInfoStart = resultArray.getString(26)
            val connectInfoStop = resultArray.getString(27)
            val subscriberVersion = resultArray.getInteger(28)
            val advertising = resultArray.getBoolean(29)

            val apBytesInputOctets64 = resultArray.getLong(30)
            val apBytesOutputOctets64 = resultArray.getLong(31)
            val apBytesInputPacketsDrop = resultArray.getLong(32)
            val apBytesOutputPacketsDrop = resultArray.getLong(33)
            val apBytesInputBytesDrop = resultArray.getLong(34)
            val apBytesOutputBytesDrop = resultArray.getLong(35)
            val apBytesOutputPacketsLost = resultArray.getLong(36)
            val idleTimeout = resultArray.getLong(37)

            val apBytes = UserSessionL2()
            apBytes.setAll(
                apBytesInputOctets64,
                apBytesOutputOctets64,
                apBytesInputPacketsDrop,
                apBytesOutputPacketsDrop,
                apBytesInputBytesDrop,
                apBytesOutputBytesDrop,
                apBytesOutputPacketsLost
            )

            return UserSessionValue().apply {
                this.apSessionBytes = apBytes;
                this.name = username
                this.domain = userDomain
                this.l2interface = l2Interface
                this.tariff = tariff
                this.tariffDomain = tariffDomain
                this.apDomain = apDomain
                this.authStatus = authStatus
                this.acctStatus = acctStatus
                this.mac = mac
                this.acctinterval = acctInterval
                this.sessionTimeout = sessionTimeout
                this.idleTimeout = idleTimeout
                this.lastActivity = lastActivity
                this.startDate = startDate
                this.stopDate = stopDate
                this.authDate = authDate
                this.acctSessionTime = acctSessionTime
                this.calledStationId = calledStationId
                this.framedIpAddress = framedIpAddress
                this.framedProtocol = framedProtocol
                this.nasPortId = nasPortId
                this.nasPortType = nasPortType
                this.acctSsid = acctSsid
                this.connectInfoStart = connectInfoStart
                this.connectInfoStop = connectInfoStop
                this.subscriberVersion = subscriberVersion
                this.advertising = if (advertising) 1 else 0
            }
        }

        /**
         * Builds a value from a JSON message keyed by JsonMsgLabel names; a missing key leaves the
         * field null. Numbers may arrive as any of Int, Long, Double or Float, and dates as
         * java.util.Date or ISO text, which covers both messages built in memory and decoded JSON.
         */
        fun valueFromJson(json: JsonObject): UserSessionValue {
            val usv = UserSessionValue()
            usv.name = json.getString(JsonMsgLabel.user_name.name)
            usv.domain = json.getString(JsonMsgLabel.user_domain.name)
            usv.l2interface = json.getString(JsonMsgLabel.l2interface.name)
            usv.tariff = json.getString(JsonMsgLabel.tariff.name)
            usv.tariffDomain = json.getString(JsonMsgLabel.tariff_domain.name)
            usv.apDomain = json.getString(JsonMsgLabel.ap_domain.name)
            // Numeric fields go through lookupInteger or lookupLong, so a value sent as a string,
            // e.g. "5", becomes null rather than 5.
            usv.authStatus = lookupInteger(json, JsonMsgLabel.auth_status.name)
            usv.acctStatus = lookupInteger(json, JsonMsgLabel.acct_status.name)
            usv.mac = json.getString(JsonMsgLabel.mac.name)
            usv.acctinterval = lookupInteger(json, JsonMsgLabel.acctinterval.name)
            usv.sessionTimeout = lookupLong(json, JsonMsgLabel.session_timeout.name)
            usv.idleTimeout = lookupLong(json, JsonMsgLabel.idle_timeout.name)
            usv.lastActivity = lookupDate(json, JsonMsgLabel.last_activity.name)
            usv.startDate = lookupDate(json, JsonMsgLabel.start_date.name)
            usv.stopDate = lookupDate(json, JsonMsgLabel.stop_date.name)
            usv.authDate = lookupDate(json, JsonMsgLabel.auth_date.name)
            usv.acctSessionTime = lookupLong(json, JsonMsgLabel.acctsessiontime.name)
            usv.calledStationId = json.getString(JsonMsgLabel.calledstationid.name)
            usv.framedIpAddress = json.getString(JsonMsgLabel.framedipaddress.name)
            usv.framedProtocol = json.getString(JsonMsgLabel.framedprotocol.name)
            usv.nasPortId = json.getString(JsonMsgLabel.nasportid.name)
            usv.nasPortType = json.getString(JsonMsgLabel.nasporttype.name)
            usv.acctSsid = json.getString(JsonMsgLabel.acctssid.name)
            usv.connectInfoStart = json.getString(JsonMsgLabel.connectinfoStart.name)
            usv.connectInfoStop = json.getString(JsonMsgLabel.connectinfoStop.name)
            usv.subscriberVersion = lookupInteger(json, JsonMsgLabel.subscriber_version.name)
            usv.advertising = lookupInteger(json, JsonMsgLabel.advertising.name)
            // json.map exposes the raw backing map, so ap_bytes may be a JsonObject or a plain
            // Map, and lookupBytes accepts both. Without the key, apSessionBytes keeps its initial
            // value.
            if (json.containsKey(JsonMsgLabel.ap_bytes.name)) {
                val map = json.map
                val apBytes = lookupBytes(map, JsonMsgLabel.ap_bytes.name)
                usv.apSessionBytes = apBytes
            }
            // l2_bytes may be a JsonArray of JsonObjects or a List of Maps. Entries that are not
            // objects or have no l2interface are skipped, and a later entry with the same
            // interface overwrites an earlier one.
            if (json.containsKey(JsonMsgLabel.l2_bytes.name)) {
                val l2obj = json.get<Any?>(JsonMsgLabel.l2_bytes.name)
                val l2Sessions = HashMap<String, UserSessionL2>()
                if (l2obj is JsonArray) {
                    l2obj.forEach {
                        if (it is JsonObject) {
                            val key = it.getString(JsonMsgLabel.l2interface.name)
                            if (key != null) {
                                val l2Session = UserSessionL2()
                                l2Session.setFromJson(it)
                                l2Sessions[key] = l2Session
                            }
                        }
                    }
                } else if (l2obj is List<*>) {
                    l2obj.forEach {
                        if (it is Map<*, *>) {
                            val interfaceName = it[JsonMsgLabel.l2interface.name]
                            val key = interfaceName?.toString()
                            if (key != null) {
                                val l2Session = UserSessionL2()
                                l2Session.setFromMap(it)
                                l2Sessions[key] = l2Session
                            }
                        }
                    }
                }
                // Set whenever the key is present, even when nothing in it could be read, in which
                // case the value's l2 sessions are replaced by an empty map.
                usv.l2interfaceSession = l2Sessions
            }
            return usv
        }

        /**
         * Fills a new UserSessionL2 from a JsonObject or a Map under the key. A JsonObject is not
         * a Map, so at most one of the two branches applies, and any other value or a missing key
         * gives an object that nothing has filled.
         */
        private fun lookupBytes(doc: Map<*, *>, key: String): UserSessionL2 {
            val apBytes = UserSessionL2()
            val o = doc[key]
            if (o is JsonObject) apBytes.setFromJson(o)
            if (o is Map<*, *>) apBytes.setFromMap(o)
            return apBytes
        }

        /**
         * A Date is converted in the JVM default time zone; a String must be ISO local date-time
         * text or parse throws. Any other type or a missing key gives null.
         */
        private fun lookupDate(json: JsonObject, key: String): LocalDateTime? {
            val dateObject = json.get<Any?>(key)
            return if (dateObject is Date) LocalDateTime.ofInstant(
                dateObject.toInstant(),
                ZoneOffset.systemDefault()
            )
            else if (dateObject is String) LocalDateTime.parse(dateObject)
            else null
        }

        /**
         * Longs, Doubles and Floats are narrowed with toInt: 3.9 becomes 3, and a Long above the
         * Int range wraps, e.g. 4294967297 becomes 1.
         */
        private fun lookupInteger(json: JsonObject, key: String): Int? {
            val iobject = json.get<Any?>(key)
            return when (iobject) {
                is Int -> iobject
                is Long -> iobject.toInt()
                is Double -> iobject.toInt()
                is Float -> iobject.toInt()
                else -> null
            }
        }

        /**
         * Doubles and Floats are truncated toward zero, so 12.7 becomes 12; a string or boolean
         * gives null.
         */
        private fun lookupLong(json: JsonObject, key: String): Long? {
            val iobject = json.get<Any?>(key)
            return when (iobject) {
                is Long -> iobject
                is Int -> iobject.toLong()
                is Double -> iobject.toLong()
                is Float -> iobject.toLong()
                else -> null
            }
        }
    }
}
