/*
 * Handles accounting messages from the event bus, keyed by NAS IP, VRF and session id. execute
 * reads the entry from the shared session map, or builds it through openSession using the base
 * class lookups. It then overwrites the entry's state and writes it back with a TTL, then stamps
 * the MAC's last activity. Each message gets exactly one reply: success, or errorWhileProcessAcct
 * with the key when any step fails.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.eventbus.Message
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit
import org.apache.logging.log4j.LogManager
import org.cyberix.softwlc.hazelcast.mysql.SubnetKey
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.hazelcast.radius.SessionAuthState
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.vertx.metrics.MySqlTariffStorageMetrics

/**
 * process.acct.login.user.session.verticle: accounting of a session that needs no authorization of
 * its own here (BRAS logins, interims and stops). A known session takes the packet's status,
 * counters and addresses and lives computeTTLSeconds more; a Start or Interim of an unknown named
 * session opens it (accepted, with its tariff, subnet, AP domain and accounting interval); a Stop
 * stamps the stop date, and acct.db.store.verticle closes it.
 */
class ProcessAcctLoginUserSessionVerticle(private val metrics: MySqlTariffStorageMetrics) : ProcessUserVerticle() {
    private lateinit var tariffStorage: TariffStorageVersion2

    override fun start() {
        logger = LogManager.getLogger(ProcessAcctLoginUserSessionVerticle::class.java)
        initClientsAndMaps()
        // Must follow initClientsAndMaps, which sets radiusMysqlClient; before that, reading the
        // lateinit client throws.
        tariffStorage = MySqlTariffStorageVersion2(radiusMysqlClient, logger, metrics)
        vertx.eventBus().consumer<JsonObject>(PcrfConst.PROCESS_ACCT_LOGIN_USER_SESSION_VERTICLE, ::execute)
        logger.error("Started. Version: {${javaClass.`package`.implementationVersion}}")
    }

    private fun execute(message: Message<JsonObject>) {
        val json = message.body()
        val nasIp = json.getString(JsonMsgLabel.nas_ip.name)
        val session = json.getString(JsonMsgLabel.session.name)
        // A packet without these fields is rejected before the session map is read.
        if (nasIp == null || session == null) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.incompletePacket, message, null, logger, "nas_ip or session")
            return
        }
        // A packet without vrf is keyed under "1", so its session matches only entries stored with
        // that VRF.
        val key = SessionKey(nasIp, json.getString(JsonMsgLabel.vrf.name, "1"), session)
        val status = json.getInteger(JsonMsgLabel.acct_status.name)
        // One timestamp serves as lastActivity, startDate, authDate, stopDate and the MAC activity
        // time, so all of them agree.
        val now = LocalDateTime.now()
        Future.fromCompletionStage(userMap.getAsync(key)).compose { found ->
            when {
                found != null -> Future.succeededFuture(found)
                // A Stop for an unknown session, or a packet with no user name, yields null.
                // Nothing is stored, and the sender still gets success.
                status == 2 || json.getString(JsonMsgLabel.user_name.name).isNullOrEmpty() -> Future.succeededFuture(null)
                else -> openSession(json, now)
            }
        }.compose { usv ->
            if (usv == null) return@compose Future.succeededFuture<Unit>()
            // status may be null when the packet lacks acct_status, and it is stored as null.
            usv.acctStatus = status
            usv.lastActivity = now
            // Absent fields keep the values already in the entry.
            json.getString(JsonMsgLabel.framedipaddress.name)?.let { usv.framedIpAddress = it }
            json.getLong(JsonMsgLabel.session_time.name)?.let { usv.acctSessionTime = it }
            if (status == 2) {
                usv.stopDate = now
                json.getString(JsonMsgLabel.connectinfoStop.name)?.let { usv.connectInfoStop = it }
            }
            // The TTL is restarted on every packet. For example, acctinterval 600 with
            // intervalNumberExpired 3 keeps the entry for 1800 s. The MAC update runs only after
            // the write succeeds.
            Future.fromCompletionStage(userMap.setAsync(key, usv, computeTTLSeconds(usv), TimeUnit.SECONDS))
                .compose { updateMacLastActivity(now, json.getString(JsonMsgLabel.callingstationid.name), usv.domain) }
        }.onComplete {
            if (it.succeeded()) PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
            else PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileProcessAcct, message, it.cause(), logger, key)
        }
    }

    private fun openSession(json: JsonObject, now: LocalDateTime): Future<UserSessionValue> {
        val name = json.getString(JsonMsgLabel.user_name.name)
        // The packet's domain wins, then the configured EMS root domain, then the built-in
        // default.
        val domain = json.getString(JsonMsgLabel.user_domain.name, config().getString(PcrfConst.EMS_ROOT_DOMAIN, PcrfConst.DEFAULT_ROOT_DOMAIN))
        val usv = UserSessionValue(name, domain, json.getString(JsonMsgLabel.l2interface.name))
        usv.startDate = now
        usv.authDate = now
        usv.authStatus = SessionAuthState.ACCEPTED.number
        usv.calledStationId = json.getString(JsonMsgLabel.calledstationid.name)
        usv.acctSsid = json.getString(JsonMsgLabel.ssid_name.name)
        usv.nasPortId = json.getString(JsonMsgLabel.nasportid.name)
        usv.nasPortType = json.getString(JsonMsgLabel.nasporttype.name)
        val tariff = Promise.promise<Unit>()
        // The callback completes the promise even when the lookup fails or finds nothing. The
        // session then opens without a tariff instead of failing.
        tariffStorage.getTariffWithAttributes(name, domain) { tr ->
            tr.result()?.let { usv.tariff = it.getTariff(); usv.tariffDomain = it.getTariffDomain() }
            tariff.complete(Unit)
        }
        val nasIp = json.getString(JsonMsgLabel.nas_ip.name)
        // Order matters here. The NAS lookup skips itself once the subnet has set apDomain. The
        // interval lookup keys on apDomain and may use the SSID that the subnet supplied.
        return tariff.future()
            .compose { lookupApDomainAndSsidInSubnet(SubnetKey(nasIp, usv.l2interface), usv) }
            .compose { lookupApDomainInNAS(nasIp, usv) }
            .compose { lookUpAcctInterval(json, domain, usv) }
            .map { usv }
    }
}
