/*
 * Moves user session records between JDBC rows, Vert.x SQL rows, Vert.x JSON and UserSessionValue
 * objects. Sessions live in a sessions table with a numeric id, looked up by session, nas_ip and
 * vrf. Per-interface counters live in l2_sessions and are linked to a session by that id. A load
 * reads the session row through mapResultSetToSession, then uses its id to fetch the l2 rows; a
 * store upserts the session row, resolves its id, then replaces its l2 rows. The asynchronous and
 * JSON paths build the same UserSessionValue shape from JsonArray rows or JsonObject messages, and
 * every function uses only its arguments and the SQL constants.
 */
package org.cyberix.softwlc.pcrf.hazelcast.user

import io.vertx.core.impl.NoStackTraceThrowable
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.kotlin.core.json.get
import io.vertx.rxjava.ext.sql.SQLConnection
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Statement
import java.sql.Timestamp
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Date
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.hazelcast.utils.PreparedStatementExtensions.setIntOrDefault
import org.cyberix.softwlc.pcrf.hazelcast.utils.PreparedStatementExtensions.setIntOrNull
import org.cyberix.softwlc.pcrf.hazelcast.utils.PreparedStatementExtensions.setLongOrNull
import org.cyberix.softwlc.pcrf.hazelcast.utils.PreparedStatementExtensions.setStringOrNull
import org.cyberix.softwlc.pcrf.hazelcast.utils.PreparedStatementExtensions.setTimestampOrNull
import org.intellij.lang.annotations.Language
import rx.Observable
import rx.Single

/**
 * Cannot be instantiated; every function sits in the companion object and is called on the class
 * name.
 */
class UserSessionStorageTools private constructor(){

    companion object {


        /**
         * Holds the same column list as LOAD_USER_SESSION_BY_KEY without a WHERE clause.
         * mapResultArrayToSession reads rows by 0-based position in exactly this column order, so
         * id must stay first and idle_timeout last, and a new column needs a matching index change
         * in both mappers.
         */
        const val LOAD_USER_SESSION_BASE_QUERY = "\n" +
                "            SELECT id, nas_ip, vrf, session, user_name, user_domain, l2interface,\n" +
                "            tariff, tariff_domain, ap_domain, auth_status, acct_status,\n" +
                "            mac, acctinterval, session_timeout, last_activity, start_date, stop_date, auth_date,\n" +
                "            acctsessiontime, calledstationid, framedipaddress, framedprotocol, nasportid, nasporttype,\n" +
                "            acctssid, connectinfoStart, connectinfoStop, subscriber_version, advertising,\n" +
                "            ap_bytes_input_octets_64,ap_bytes_output_octets_64,ap_bytes_inputpacketsdrop,\n" +
                "            ap_bytes_outputpacketsdrop,ap_bytes_inputbytesdrop,ap_bytes_outputbytesdrop,\n" +
                "            ap_bytes_outputpacketlost, idle_timeout FROM sessions\n" +
                "        "

        /**
         * Parameters are bound in the order session, nas_ip, vrf. Column positions must stay in
         * step with mapResultSetToSession and with loadSessionByKeyWithoutL2, which reads id from
         * column 1.
         */
        @Language("SQL")
        const val LOAD_USER_SESSION_BY_KEY = "\n" +
                "             \n" +
                "            SELECT id, nas_ip, vrf, session, user_name, user_domain, l2interface,\n" +
                "            tariff, tariff_domain, ap_domain, auth_status, acct_status,\n" +
                "            mac, acctinterval, session_timeout, last_activity, start_date, stop_date, auth_date,\n" +
                "            acctsessiontime, calledstationid, framedipaddress, framedprotocol, nasportid, nasporttype,\n" +
                "            acctssid, connectinfoStart, connectinfoStop, subscriber_version, advertising,\n" +
                "            ap_bytes_input_octets_64,ap_bytes_output_octets_64,ap_bytes_inputpacketsdrop,\n" +
                "            ap_bytes_outputpacketsdrop,ap_bytes_inputbytesdrop,ap_bytes_outputbytesdrop,\n" +
                "            ap_bytes_outputpacketlost, idle_timeout FROM sessions\n" +
                "         WHERE session=? AND nas_ip=? AND vrf=?\n" +
                "        "

        /**
         * Returns one row per interface of a session id. Both L2 loaders read by position:
         * l2interface first, then the seven counters in the order they are assigned to
         * UserSessionL2.
         */
        @Language("SQL")
        const val LOAD_USER_L2_SESSIONS = "\n" +
                "            SELECT l2interface, inputoctets, outputoctets, inputpacketsdrop, outputpacketsdrop, inputbytesdrop,\n" +
                "            outputbytesdrop, outputpacketlost FROM l2_sessions WHERE session_id=?\n" +
                "        "

        /**
         * Upsert of one session row with 37 placeholders; storeSession binds them 1 to 37 in
         * exactly the column order listed, so a column added here needs a matching set call at the
         * same index. When the insert hits an existing row under a unique key, every non-key
         * column is overwritten from the new values, while session, vrf and nas_ip are not in the
         * update list and stay as they were.
         */
        @Language("SQL")
        const val INSERT_SESSION_BY_KEY_ON_DUPLICATE_UPDATE = "\n" +
                "            INSERT INTO sessions(session, vrf, nas_ip, user_name, user_domain, l2interface, tariff, tariff_domain,\n" +
                "             ap_domain, auth_status, acct_status, mac, acctinterval, session_timeout, last_activity,\n" +
                "             start_date, stop_date, auth_date,\n" +
                "             acctsessiontime, calledstationid, framedipaddress, framedprotocol,\n" +
                "             nasportid, nasporttype, acctssid, connectinfoStart, connectinfoStop,\n" +
                "             subscriber_version, advertising, ap_bytes_input_octets_64, ap_bytes_output_octets_64,\n" +
                "             ap_bytes_inputpacketsdrop, ap_bytes_outputpacketsdrop, ap_bytes_inputbytesdrop,\n" +
                "             ap_bytes_outputbytesdrop, ap_bytes_outputpacketlost, idle_timeout)\n" +
                "             VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,\n" +
                "             ?, ?, ?, ?)\n" +
                "             ON DUPLICATE KEY UPDATE user_name = VALUES(user_name),\n" +
                "             user_domain = VALUES(user_domain),\n" +
                "             l2interface = VALUES(l2interface),\n" +
                "             tariff = VALUES(tariff),\n" +
                "             tariff_domain = VALUES(tariff_domain),\n" +
                "             ap_domain = VALUES(ap_domain),\n" +
                "             auth_status = VALUES(auth_status),\n" +
                "             acct_status = VALUES(acct_status),\n" +
                "             mac = VALUES(mac),\n" +
                "             acctinterval = VALUES(acctinterval),\n" +
                "             session_timeout = VALUES(session_timeout),\n" +
                "             last_activity = VALUES(last_activity),\n" +
                "             start_date = VALUES(start_date),\n" +
                "             stop_date = VALUES(stop_date),\n" +
                "             auth_date = VALUES(auth_date),\n" +
                "             acctsessiontime = VALUES(acctsessiontime),\n" +
                "             calledstationid = VALUES(calledstationid),\n" +
                "             framedipaddress = VALUES(framedipaddress),\n" +
                "             framedprotocol = VALUES(framedprotocol),\n" +
                "             nasportid = VALUES(nasportid),\n" +
                "             nasporttype = VALUES(nasporttype),\n" +
                "             acctssid = VALUES(acctssid),\n" +
                "             connectinfoStart = VALUES(connectinfoStart),\n" +
                "             connectinfoStop = VALUES(connectinfoStop),\n" +
                "             subscriber_version = VALUES(subscriber_version),\n" +
                "             advertising = VALUES(advertising),\n" +
                "             ap_bytes_input_octets_64 = VALUES(ap_bytes_input_octets_64),\n" +
                "             ap_bytes_output_octets_64 = VALUES(ap_bytes_output_octets_64),\n" +
                "             ap_bytes_inputpacketsdrop = VALUES(ap_bytes_inputpacketsdrop),\n" +
                "             ap_bytes_outputpacketsdrop = VALUES(ap_bytes_outputpacketsdrop),\n" +
                "             ap_bytes_inputbytesdrop = VALUES(ap_bytes_inputbytesdrop),\n" +
                "             ap_bytes_outputbytesdrop = VALUES(ap_bytes_outputbytesdrop),\n" +
                "             ap_bytes_outputpacketlost = VALUES(ap_bytes_outputpacketlost),\n" +
                "             idle_timeout = VALUES(idle_timeout)\n" +
                "        "


        /**
         * Upsert of one interface row for a session id; on a duplicate key only the seven counters
         * are replaced, while session_id and l2interface stay. storeSession runs it as a batch
         * with one entry per map entry.
         */
        @Language("SQL")
        const val UPSERT_L2_SESSION = "\n" +
                "            INSERT INTO l2_sessions(session_id, l2interface, inputoctets, outputoctets, inputpacketsdrop,\n" +
                "                outputpacketsdrop, inputbytesdrop, outputbytesdrop, outputpacketlost)\n" +
                "                VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)\n" +
                "                ON DUPLICATE KEY UPDATE\n" +
                "                inputoctets = VALUES(inputoctets),\n" +
                "                outputoctets = VALUES(outputoctets),\n" +
                "                inputpacketsdrop = VALUES(inputpacketsdrop),\n" +
                "                outputpacketsdrop = VALUES(outputpacketsdrop),\n" +
                "                inputbytesdrop = VALUES(inputbytesdrop),\n" +
                "                outputbytesdrop = VALUES(outputbytesdrop),\n" +
                "                outputpacketlost = VALUES(outputpacketlost)\n" +
                "            "

        /**
         * Removes every interface row of a session; storeSession runs it before the batch upsert
         * so interfaces absent from the current map do not linger.
         */
        @Language("SQL")
        const val DELETE_L2_SESSIONS_BY_SESSION_ID = "DELETE FROM l2_sessions WHERE session_id=?"

        /**
         * Parameter order is session, nas_ip, vrf, matching LOAD_USER_SESSION_BY_KEY rather than
         * the insert, whose order is session, vrf, nas_ip.
         */
        const val DELETE_SESSION_BY_KEY = "DELETE FROM sessions WHERE session=? AND nas_ip=? AND vrf=?"

        /**
         * Reads one full session: the row by key, then its interface rows by the row id. Returns
         * null both when no row matches and when any step throws; the exception is logged with the
         * key and not rethrown, so callers cannot tell the two cases apart.
         */
        fun loadUserSessionByKey(key: SessionKey, connection: Connection, logger: Logger): UserSessionValue? {
            try {
                val pair = loadSessionByKeyWithoutL2(key, connection)

                // No matching row: stop before querying l2_sessions.
                pair ?: return null

                val sessionId = pair.first

                val userSessionValue = pair.second

                // Uses the row id, not the session key, because l2_sessions rows are linked only
                // through session_id.
                val l2Sessions: MutableMap<String, UserSessionL2> = loadL2SessionsBySessionId(sessionId, connection)
                // The l2 map is only assigned when rows exist; with no rows the value keeps
                // whatever l2interfaceSession the mapper left on it.
                if (l2Sessions.isNotEmpty()) {
                    userSessionValue.l2interfaceSession = l2Sessions
                }

                return userSessionValue
            } catch (e: Throwable) {
                logger.error("Error while load user session {}", e, key)
            }

            return null
        }

        /**
         * Returns the sessions.id together with the mapped value, or null when no row matches.
         * Only the first row is read; further matching rows are ignored. SQL errors propagate to
         * the caller, and use closes the statement and result set even on the early return from
         * inside the block.
         */
        fun loadSessionByKeyWithoutL2(sessionKey: SessionKey, connection: Connection): Pair<Long, UserSessionValue>? {
            val sessionId = sessionKey.sessionId
            val nasIp = sessionKey.brasIp
            val vrf = sessionKey.vrf

            connection.prepareStatement(LOAD_USER_SESSION_BY_KEY).use { ps: PreparedStatement ->
                ps.setString(1, sessionId)
                ps.setString(2, nasIp)
                ps.setString(3, vrf)

                ps.executeQuery().use { resultSet: ResultSet ->
                    if (resultSet.next()) {
                        // This id is the value l2_sessions rows carry in session_id.
                        val id = resultSet.getLong(1)
                        val userSessionValue = mapResultSetToSession(resultSet)
                        return Pair(id, userSessionValue)
                    }
                }
            }

            return null
        }

        /**
         * Writes a session and its interface rows on the caller's connection: upsert of the
         * session row, id resolution, deletion of old l2 rows and a batch insert of the new ones,
         * each a separate statement. Whether a failure midway leaves the tables half-updated
         * depends on the connection's transaction mode, which this function does not change. With
         * an empty l2interfaceSession map the l2 steps are skipped entirely, so existing l2 rows
         * of the session are left in place. Throws NoStackTraceThrowable when the id cannot be
         * resolved.
         */
        fun storeSession(key: SessionKey, value: UserSessionValue, connection: Connection) {

            connection.prepareStatement(INSERT_SESSION_BY_KEY_ON_DUPLICATE_UPDATE, Statement.RETURN_GENERATED_KEYS)
                      .use {sessionStatement: PreparedStatement ->

                sessionStatement.setString(1, key.sessionId)
                // Key columns go in insert order: session, vrf, then nas_ip.
                sessionStatement.setString(2, key.vrf)
                sessionStatement.setString(3, key.brasIp)

                // name and domain are bound with plain setString, unlike the nullable fields that
                // follow, which go through the OrNull helpers.
                sessionStatement.setString(4, value.name)
                sessionStatement.setString(5, value.domain)
                sessionStatement.setStringOrNull(6, value.l2interface)
                sessionStatement.setStringOrNull(7, value.tariff)
                sessionStatement.setStringOrNull(8, value.tariffDomain)
                sessionStatement.setStringOrNull(9, value.apDomain)
                sessionStatement.setIntOrNull(10, value.authStatus)
                sessionStatement.setIntOrNull(11, value.acctStatus)
                sessionStatement.setStringOrNull(12, value.mac)
                sessionStatement.setIntOrNull(13, value.acctinterval)
                sessionStatement.setLongOrNull(14, value.sessionTimeout)

                // Positions 15 to 18 take the OffsetDateTime fields through setTimestampOrNull.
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
                // advertising is bound with 0 as its default; mapResultSetToSession later reads it
                // with getBoolean and turns it back into 1 or 0.
                sessionStatement.setIntOrDefault(29, value.advertising, 0)

                // The access point counters fill positions 30 to 36 in the same order the select
                // returns them as columns 31 to 37.
                val apSessionBytes = value.apSessionBytes
                sessionStatement.setLongOrNull(30, apSessionBytes.inputoctets)
                sessionStatement.setLongOrNull(31, apSessionBytes.outputoctets)
                sessionStatement.setLongOrNull(32, apSessionBytes.inputpacketsdrop)
                sessionStatement.setLongOrNull(33, apSessionBytes.outputpacketsdrop)
                sessionStatement.setLongOrNull(34, apSessionBytes.inputbytesdrop)
                sessionStatement.setLongOrNull(35, apSessionBytes.outputbytesdrop)
                sessionStatement.setLongOrNull(36, apSessionBytes.outputpacketlost)
                // idle_timeout is position 37, the last placeholder of the insert.
                sessionStatement.setLongOrNull(37, value.idleTimeout)

                // Must run before generatedKeys is read, since the keys belong to this execution.
                sessionStatement.executeUpdate()

                val l2interfaceSessions = value.l2interfaceSession
                if (l2interfaceSessions.isNotEmpty()) {
                    val generatedKeys = sessionStatement.generatedKeys
                    // l2 rows need the sessions.id of this row. If the driver returns no generated
                    // key, for example on the duplicate-key update path, the id is looked up by the
                    // session key instead. Existing l2 rows of the session are replaced by the
                    // current set.
                    val sessionId = if (generatedKeys.next()) generatedKeys.getLong(1)
                        else loadSessionByKeyWithoutL2(key, connection)?.first
                    if (sessionId != null) {
                        // Deleting first makes the stored set equal the map: an interface stored
                        // earlier and absent now is removed, and one present in both is written
                        // again.
                        connection.prepareStatement(DELETE_L2_SESSIONS_BY_SESSION_ID).use {deleteStatement: PreparedStatement ->
                            deleteStatement.setLong(1, sessionId)
                            deleteStatement.executeUpdate()
                        }

                        // One prepared statement is reused for every map entry; each addBatch
                        // captures the current bindings and executeBatch sends them together. Map
                        // keys become the l2interface column, so each interface yields one row.
                        connection.prepareStatement(UPSERT_L2_SESSION).use {l2SessionStatement: PreparedStatement ->
                            l2interfaceSessions.forEach {(l2Interface, userSessionL2) ->
                                l2SessionStatement.setLong(1, sessionId)
                                l2SessionStatement.setString(2, l2Interface)
                                l2SessionStatement.setLong(3, userSessionL2.inputoctets)
                                l2SessionStatement.setLong(4, userSessionL2.outputoctets)
                                l2SessionStatement.setLong(5, userSessionL2.inputpacketsdrop)
                                l2SessionStatement.setLong(6, userSessionL2.outputpacketsdrop)
                                l2SessionStatement.setLong(7, userSessionL2.inputbytesdrop)
                                l2SessionStatement.setLong(8, userSessionL2.outputbytesdrop)
                                l2SessionStatement.setLong(9, userSessionL2.outputpacketlost)
                                l2SessionStatement.addBatch()
                            }
                            l2SessionStatement.executeBatch()
                        }
                    } else {
                        // Reached only when the insert returned no key and the lookup by key found
                        // no row either.
                        throw NoStackTraceThrowable("Failed to get generated Session Id to insert l2-sessions")
                    }
                }
            }
        }

        /**
         * Builds an interface-to-counters map from l2_sessions for one session id and returns an
         * empty map when there are no rows. getLong turns SQL NULL counters into 0, and a second
         * row with the same l2interface overwrites the first in the HashMap.
         */
        fun loadL2SessionsBySessionId(sessionId: Long, connection: Connection): MutableMap<String, UserSessionL2> {
            val l2Sessions: MutableMap<String, UserSessionL2> = HashMap()

            connection.prepareStatement(LOAD_USER_L2_SESSIONS).use {ps: PreparedStatement ->
                ps.setLong(1, sessionId)

                ps.executeQuery().use {resultSet: ResultSet ->
                    while (resultSet.next()) {
                        val l2Interface = resultSet.getString(1)
                        val inputOctets = resultSet.getLong(2)
                        val outputOctets = resultSet.getLong(3)
                        val inputPacketsDrop = resultSet.getLong(4)
                        val outputPacketsDrop = resultSet.getLong(5)
                        val inputBytesDrop = resultSet.getLong(6)
                        val outputBytesDrop = resultSet.getLong(7)
                        val outputPacketLost = resultSet.getLong(8)

                        val userSessionL2 = UserSessionL2()
                        userSessionL2.inputoctets = inputOctets
                        userSessionL2.outputoctets = outputOctets
                        userSessionL2.inputpacketsdrop = inputPacketsDrop
                        userSessionL2.outputpacketsdrop = outputPacketsDrop
                        userSessionL2.inputbytesdrop = inputBytesDrop
                        userSessionL2.outputbytesdrop = outputBytesDrop
                        userSessionL2.outputpacketlost = outputPacketLost

                        l2Sessions[l2Interface] = userSessionL2
                    }
                }
            }

            return l2Sessions
        }

        /**
         * Asynchronous form of loadL2SessionsBySessionId on a Vert.x RxJava SQLConnection, with
         * the same field mapping. Each result row is a JsonArray read by 0-based index, so query
         * column n is index n-1. Rows become interface and counter pairs collected with toMap,
         * where a repeated interface keeps the last pair. The Single emits an empty map when the
         * query returns no rows and fails when the query fails.
         */
        fun rxLoadL2SessionsBySessionId(sessionId: Long, connection: SQLConnection): Single<MutableMap<String, UserSessionL2>> =
            connection.rxQueryWithParams(LOAD_USER_L2_SESSIONS, JsonArray().add(sessionId))
                    .toObservable()
                    .filter { it != null && it.results != null && it.results.isNotEmpty()}
                    .flatMap{ Observable.from(it.results)}
                    .map {resArray: JsonArray? ->
                        val l2Interface = resArray!!.getString(0)
                        val inputOctets = resArray.getLong(1)
                        val outputOctets = resArray.getLong(2)
                        val inputPacketsDrop = resArray.getLong(3)
                        val outputPacketsDrop = resArray.getLong(4)
                        val inputBytesDrop = resArray.getLong(5)
                        val outputBytesDrop = resArray.getLong(6)
                        val outputPacketLost = resArray.getLong(7)

                        val userSessionL2 = UserSessionL2()
                        userSessionL2.inputoctets = inputOctets
                        userSessionL2.outputoctets = outputOctets
                        userSessionL2.inputpacketsdrop = inputPacketsDrop
                        userSessionL2.outputpacketsdrop = outputPacketsDrop
                        userSessionL2.inputbytesdrop = inputBytesDrop
                        userSessionL2.outputbytesdrop = outputBytesDrop
                        userSessionL2.outputpacketlost = outputPacketLost
                        // Each row becomes one pair; toMap below keys the map by the interface
                        // name.
                        l2Interface to userSessionL2

                    }.toMap({it.first}, {it.second})
                    .switchIfEmpty(Observable.just(mutableMapOf()))
                    .toSingle()


        /**
         * Converts a JDBC timestamp to an OffsetDateTime in the JVM default zone via epoch
         * milliseconds, so fractions below a millisecond are dropped and the offset depends on the
         * host. Example: epoch millis 0 on a host in UTC gives offset Z at the epoch, and the same
         * instant on a host at +03:00 carries that offset instead. null stays null.
         */
        private fun lookupOffsetDate(timestamp: Timestamp?): OffsetDateTime? {
            if (timestamp != null) {
                val instant = Instant.ofEpochMilli(timestamp.time)
                return OffsetDateTime.ofInstant(instant, ZoneId.systemDefault())
            }

            return null
        }

        /**
         * String variant used for JsonArray rows: parses ISO-8601 text that includes an offset.
         * Text without an offset throws DateTimeParseException, and null yields null.
         */
        private fun lookupOffsetDate(dateTime: String?): OffsetDateTime? =
                dateTime?.let {OffsetDateTime.parse(dateTime)}

        /**
         * Columns are 1-based and start at 5 (user_name). getInt, getLong and getBoolean return 0
         * or false for SQL NULL, so the status, interval and timeout fields are checked with
         * wasNull and load as null; other numeric fields load as 0 where storeSession wrote NULL.
         */
        fun mapResultSetToSession(resultSet: ResultSet): UserSessionValue {
            val username = resultSet.getString(5)
            val userDomain = resultSet.getString(6)
            val l2Interface = resultSet.getString(7)
            val tariff = resultSet.getString(8)
            val tariffDomain = resultSet.getString(9)
            val apDomain = resultSet.getString(10)
            // wasNull refers to the getter called just before it, so each takeUnless must directly
            // follow its own getInt or getLong.
            val authStatus = resultSet.getInt(11).takeUnless { resultSet.wasNull() }
            val acctStatus = resultSet.getInt(12).takeUnless { resultSet.wasNull() }
            val mac = resultSet.getString(13)
            val acctInterval = resultSet.getInt(14).takeUnless { resultSet.wasNull() }
            val sessionTimeout = resultSet.getLong(15).takeUnless { resultSet.wasNull() }

            // Timestamps become OffsetDateTime in the JVM default zone through lookupOffsetDate.
            val lastActivity = lookupOffsetDate(resultSet.getTimestamp(16))

            val startDate = lookupOffsetDate(resultSet.getTimestamp(17))
            val stopDate = lookupOffsetDate(resultSet.getTimestamp(18))
            val authDate = lookupOffsetDate(resultSet.getTimestamp(19))

            val acctSessionTime = resultSet.getLong(20)

            val calledStationId = resultSet.getString(21)
            val framedIpAddress = resultSet.getString(22)
            val framedProtocol = resultSet.getString(23)
            val nasPortId = resultSet.getString(24)
            val nasPortType = resultSet.getString(25)
            val acctSsid = resultSet.getString(26)
            val connectInfoStart = resultSet.getString(27)
            val connectInfoStop = resultSet.getString(28)
            val subscriberVersion = resultSet.getInt(29)
            // advertising is read as a boolean and mapped back to 1 or 0 at the end, so a stored 0
            // reads as 0 and a stored 1 as 1.
            val advertising = resultSet.getBoolean(30)

            val apBytesInputOctets64 = resultSet.getLong(31)
            val apBytesOutputOctets64 = resultSet.getLong(32)
            val apBytesInputPacketsDrop = resultSet.getLong(33)
            val apBytesOutputPacketsDrop = resultSet.getLong(34)
            val apBytesInputBytesDrop = resultSet.getLong(35)
            val apBytesOutputBytesDrop = resultSet.getLong(36)
            val apBytesOutputPacketsLost = resultSet.getLong(37)
            val idleTimeout = resultSet.getLong(38).takeUnless { resultSet.wasNull() }

            // Access point counters from columns 31 to 37 go into a UserSessionL2 through setAll,
            // in the order they are selected.
            val apBytes = UserSessionL2()
            apBytes.setAll(
                    apBytesInputOctets64,
                    apBytesOutputOctets64,
                    apBytesInputPacketsDrop,
                    apBytesOutputPacketsDrop,
                    apBytesInputBytesDrop,
                    apBytesOutputBytesDrop,
                    apBytesOutputPacketsLost)

            val userSessionValue = UserSessionValue()
            userSessionValue.apSessionBytes = apBytes
            userSessionValue.name = username
            userSessionValue.domain = userDomain
            userSessionValue.l2interface = l2Interface
            userSessionValue.tariff = tariff
            userSessionValue.tariffDomain = tariffDomain
            userSessionValue.apDomain = apDomain
            userSessionValue.authStatus = authStatus
            userSessionValue.acctStatus = acctStatus
            userSessionValue.mac = mac
            userSessionValue.acctinterval = acctInterval
            userSessionValue.sessionTimeout = sessionTimeout
            userSessionValue.idleTimeout = idleTimeout

            userSessionValue.lastActivity = lastActivity
            userSessionValue.startDate = startDate
            userSessionValue.stopDate = stopDate
            userSessionValue.authDate = authDate
            userSessionValue.acctSessionTime = acctSessionTime
            userSessionValue.calledStationId = calledStationId
            userSessionValue.framedIpAddress = framedIpAddress
            userSessionValue.framedProtocol = framedProtocol
            userSessionValue.nasPortId = nasPortId
            userSessionValue.nasPortType = nasPortType
            userSessionValue.acctSsid = acctSsid
            userSessionValue.connectInfoStart = connectInfoStart
            userSessionValue.connectInfoStop = connectInfoStop
            userSessionValue.subscriberVersion = subscriberVersion
            userSessionValue.advertising = if (advertising) 1 else 0
            return userSessionValue
        }

        /**
         * Same mapping as mapResultSetToSession for a row delivered as a Vert.x JsonArray, with
         * every index one lower: index 4 is user_name and index 37 is idle_timeout. JsonArray
         * numeric getters return null for a JSON null, so no wasNull step is needed, and the date
         * columns arrive as text parsed by the String variant of lookupOffsetDate.
         */
        fun mapResultArrayToSession(resultArray: JsonArray): UserSessionValue {
            val username = resultArray.getString(4)
            val userDomain = resultArray.getString(5)
            val l2Interface = resultArray.getString(6)
            val tariff = resultArray.getString(7)
            val tariffDomain = resultArray.getString(8)
            val apDomain = resultArray.getString(9)
            val authStatus = resultArray.getInteger(10)
            val acctStatus = resultArray.getInteger(11)
            val mac = resultArray.getString(12)
            val acctInterval = resultArray.getInteger(13)
            val sessionTimeout = resultArray.getLong(14)

            val lastActivity = lookupOffsetDate(resultArray.getString(15))

            val startDate = lookupOffsetDate(resultArray.getString(16))
            val stopDate = lookupOffsetDate(resultArray.getString(17))
            val authDate = lookupOffsetDate(resultArray.getString(18))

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
            // advertising is read as a JSON boolean and stored as 1 or 0.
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
                    apBytesOutputPacketsLost)

            val userSessionValue = UserSessionValue()
            userSessionValue.apSessionBytes = apBytes
            userSessionValue.name = username
            userSessionValue.domain = userDomain
            userSessionValue.l2interface = l2Interface
            userSessionValue.tariff = tariff
            userSessionValue.tariffDomain = tariffDomain
            userSessionValue.apDomain = apDomain
            userSessionValue.authStatus = authStatus
            userSessionValue.acctStatus = acctStatus
            userSessionValue.mac = mac
            userSessionValue.acctinterval = acctInterval
            userSessionValue.sessionTimeout = sessionTimeout
            userSessionValue.idleTimeout = idleTimeout

            userSessionValue.lastActivity = lastActivity
            userSessionValue.startDate = startDate
            userSessionValue.stopDate = stopDate
            userSessionValue.authDate = authDate
            userSessionValue.acctSessionTime = acctSessionTime
            userSessionValue.calledStationId = calledStationId
            userSessionValue.framedIpAddress = framedIpAddress
            userSessionValue.framedProtocol = framedProtocol
            userSessionValue.nasPortId = nasPortId
            userSessionValue.nasPortType = nasPortType
            userSessionValue.acctSsid = acctSsid
            userSessionValue.connectInfoStart = connectInfoStart
            userSessionValue.connectInfoStop = connectInfoStop
            userSessionValue.subscriberVersion = subscriberVersion
            userSessionValue.advertising = if (advertising) 1 else 0
            return userSessionValue
        }


        /**
         * Builds a UserSessionValue from a JSON message whose keys are JsonMsgLabel enum names.
         * Strings are taken as they are; numbers go through lookupInteger and lookupLong, which
         * accept Int, Long, Double or Float; dates go through lookupDate, which accepts a Date or
         * ISO text. For the numeric and date fields, a key that is absent or holds another type
         * yields null. ap_bytes and l2_bytes are applied only when their keys are present.
         */
        fun valueFromJson(json: JsonObject): UserSessionValue {
            val usv = UserSessionValue()
            usv.name = json.getString(JsonMsgLabel.user_name.name)
            usv.domain = json.getString(JsonMsgLabel.user_domain.name)
            usv.l2interface = json.getString(JsonMsgLabel.l2interface.name)
            usv.tariff = json.getString(JsonMsgLabel.tariff.name)
            usv.tariffDomain = json.getString(JsonMsgLabel.tariff_domain.name)
            usv.apDomain = json.getString(JsonMsgLabel.ap_domain.name)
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
            // advertising is taken as an integer here, while the row mappers derive it from a
            // boolean.
            usv.advertising = lookupInteger(json, JsonMsgLabel.advertising.name)

            // json.map exposes the backing map, so lookupBytes sees the ap_bytes value whether it
            // is held as a JsonObject or a plain Map.
            if (json.containsKey(JsonMsgLabel.ap_bytes.name)) {
                val map = json.map
                val apBytes = lookupBytes(map, JsonMsgLabel.ap_bytes.name)
                usv.apSessionBytes = apBytes
            }


            // l2_bytes may be a JsonArray of JsonObject entries or a List of Map entries. Entries
            // of another type or with no l2interface value are skipped, and a repeated interface
            // overwrites the earlier entry. If l2_bytes is present but in neither form, for
            // example the string "x", l2interfaceSession is still set, to an empty map.
            if (json.containsKey(JsonMsgLabel.l2_bytes.name)) {
                val l2obj = json.get<Any?>(JsonMsgLabel.l2_bytes.name)
                val l2Sessions = HashMap<String, UserSessionL2>()
                if (l2obj is JsonArray) {
                    l2obj.forEach {
                        if (it != null && it is JsonObject) {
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
                        if (it != null && it is Map<*, *>) {
                            val interfaceName = it[JsonMsgLabel.l2interface.name]
                            //не выкидываем ключ если он не String - оставляем result toString()
                            val key = interfaceName?.toString()
                            if (key != null) {
                                val l2Session = UserSessionL2()
                                l2Session.setFromMap(it)
                                l2Sessions[key] = l2Session
                            }
                        }
                    }
                }
                usv.l2interfaceSession = l2Sessions
            }
            return usv
        }

        /**
         * Returns a UserSessionL2 filled from a JsonObject or Map stored under the key; a missing
         * key or any other type yields a freshly constructed UserSessionL2 that nothing here
         * fills.
         */
        private fun lookupBytes(doc: Map<*, *>, key: String): UserSessionL2 {
            val apBytes = UserSessionL2()
            val o = doc[key]
            if (o is JsonObject) {
                apBytes.setFromJson(o)
            }
            if (o is Map<*, *>) {
                apBytes.setFromMap(o)
            }
            return apBytes
        }

        /**
         * Accepts a java.util.Date, converted in the JVM default zone, or ISO-8601 text with an
         * offset, parsed by OffsetDateTime.parse. Any other type, such as an epoch number 1000L,
         * and an absent key give null; malformed text throws DateTimeParseException.
         */
        private fun lookupDate(json: JsonObject, key: String): OffsetDateTime? {
            val dateObject = json.get<Any?>(key)
            if (dateObject is Date) {
                return OffsetDateTime.ofInstant(dateObject.toInstant(), ZoneId.systemDefault())
            } else if (dateObject is String) {
                return OffsetDateTime.parse(dateObject)
            }

            return null
        }

        /**
         * Narrows any of the four numeric types to Int. Double and Float truncate toward zero, so
         * 2.9 becomes 2 and -2.9 becomes -2, and a Long outside Int range keeps its low 32 bits,
         * so 4294967297L becomes 1. Strings, booleans and absent keys give null.
         */
        private fun lookupInteger(json: JsonObject, key: String): Int? =
                when (val iobject = json.get<Any?>(key)) {
                    is Int -> iobject
                    is Long -> iobject.toInt()
                    is Double -> iobject.toInt()
                    is Float -> iobject.toInt()
                    else -> null
                }


        /**
         * Widens Int to Long and truncates Double and Float toward zero, so 1.5e3 becomes 1500 and
         * NaN becomes 0; values beyond the Long range clamp to Long.MAX_VALUE or Long.MIN_VALUE.
         * Other types and absent keys give null.
         */
        private fun lookupLong(json: JsonObject, key: String): Long? =
                when (val iobject = json.get<Any?>(key)) {
                    is Long -> iobject
                    is Int -> iobject.toLong()
                    is Double -> iobject.toLong()
                    is Float -> iobject.toLong()
                    else -> null
                }
    }
}
