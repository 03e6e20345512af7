/*
 * Turns an incoming JSON message into an immutable record of one user's authentication details and
 * derives from it the keys and value objects used for session and subnet lookups. The record's
 * time is stamped with the local clock when it is parsed. Each derived property builds a fresh
 * object from the stored fields on every read.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import io.vertx.core.json.JsonObject
import java.time.LocalDateTime
import org.cyberix.softwlc.hazelcast.mysql.SubnetKey
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue

/**
 * The private constructor means instances come only from create, which always passes status
 * explicitly, so the default of 0 is not used on that path.
 */
internal class ProcessAuthUserSchema private constructor(val time: LocalDateTime,
                                                         val nasIp: String,
                                                         val status: Int = 0,
                                                         val userName: String,
                                                         val userDomain: String?,
                                                         val l2interface: String?,
                                                         val callingStationId: String?,
                                                         val vrf: String,
                                                         val session: String) {

    companion object {
        fun create(json: JsonObject): ProcessAuthUserSchema {
            val time = LocalDateTime.now()
            val nasIp = json.getString(JsonMsgLabel.nas_ip.name)
            // getInteger falls back to 0 when auth_status is absent, matching the Int
            // parameter's default.
            val status = json.getInteger(JsonMsgLabel.auth_status.name, 0)
            val userName = json.getString(JsonMsgLabel.user_name.name)
            // userDomain, l2interface and callingStationId are nullable and are stored as-is when
            // their labels are absent.
            val userDomain = json.getString(JsonMsgLabel.user_domain.name)
            val l2interface = json.getString(JsonMsgLabel.l2interface.name)
            val callingStationId = json.getString(JsonMsgLabel.callingstationid.name)
            // "1" is the default VRF
            val vrf = json.getString(JsonMsgLabel.vrf.name, "1")
            val session = json.getString(JsonMsgLabel.session.name)
            return ProcessAuthUserSchema(time, nasIp, status, userName, userDomain, l2interface, callingStationId, vrf, session)
        }
    }

    /**
     * The value shares userName, userDomain and l2interface, so a null l2interface also reaches
     * both this value and subnetKey.
     */
    val userSessionValue: UserSessionValue
        get() = UserSessionValue(userName, userDomain, l2interface)

    /**
     * nasIp, vrf and session together identify a session, so two messages that match on all three
     * produce equal-content keys.
     */
    val sessionKey: SessionKey
        get() = SessionKey(nasIp, vrf, session)

    val subnetKey: SubnetKey
        get() = SubnetKey(nasIp, l2interface)
}
