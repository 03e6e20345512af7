package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import com.hazelcast.core.Hazelcast
import com.hazelcast.map.IMap
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.ext.jdbc.JDBCClient
import java.time.LocalDateTime
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.mysql.NasValue
import org.cyberix.softwlc.hazelcast.mysql.SubnetKey
import org.cyberix.softwlc.hazelcast.mysql.SubnetValue
import org.cyberix.softwlc.hazelcast.mysql.TariffValue
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils

/**
 * Base of the verticles that open a user session: the clients and caches they share and the
 * lookups that fill a session from the subnet, SSID and geo caches and the radius database.
 */
abstract class ProcessUserVerticle : AbstractVerticle() {

    protected lateinit var logger: Logger
    protected lateinit var radiusMysqlClient: JDBCClient
    protected lateinit var pcrfMysqlClient: JDBCClient
    protected lateinit var userMap: IMap<SessionKey, UserSessionValue>
    protected lateinit var subnetMap: IMap<SubnetKey, SubnetValue>
    protected lateinit var mysqlSsidMap: IMap<SsidKey, SsidValue>
    protected lateinit var mysqlTariffMap: IMap<String, TariffValue>
    protected lateinit var mysqlNasMap: IMap<String, NasValue>
    protected var defaultIntervalS: Int = 0
    protected var intervalNumberExpired: Int = 0

    /** Sets up what start() needs: the radius and pcrf clients, the caches and the session.storage settings. */
    protected fun initClientsAndMaps() {
        radiusMysqlClient = MySqlClientFactoryVersion2.createShared(vertx,
            config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT), "radius")
        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx,
            config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf")

        // The first Hazelcast instance running in this JVM is used. next() throws if none has been
        // started, so start fails.
        val hazelcastInstance = Hazelcast.getAllHazelcastInstances().iterator().next()
        userMap = hazelcastInstance.getMap(PcrfDatabase.sessions.name)
        mysqlSsidMap = hazelcastInstance.getMap("mysqlSsid")
        mysqlTariffMap = hazelcastInstance.getMap(DbConst.MYSQL_TARIFF)
        mysqlNasMap = hazelcastInstance.getMap(DbConst.MYSQL_NAS)
        subnetMap = hazelcastInstance.getMap(PcrfDatabase.subnets.name)

        config().getJsonObject("session.storage", PcrfConst.SESSION_STORAGE_DEFAULT).let { json ->
            defaultIntervalS = json.getInteger("default.interval.s", PcrfConst.DEFAULT_INTERVAL_S_DEFAULT)
            // After this many missed intervals the session counts as expired; the default is 3.
            intervalNumberExpired = json.getInteger("interval.number.expired", 3)
        }
    }

    /** The AP domain, AP id and SSID of the subnet the session's L2 interface belongs to, when known. */
    protected fun lookupApDomainAndSsidInSubnet(key: SubnetKey?, usv: UserSessionValue): Future<Unit> {
        if (key?.nas == null || key.intf == null) return Future.succeededFuture()
        return Future.fromCompletionStage(subnetMap.getAsync(key)).map { subnet ->
            subnet?.let {
                it.apDomain?.let { d -> usv.apDomain = d }
                it.ssid?.let { s -> usv.acctSsid = s }
            }
            Unit
        }
    }

    /** An AP that is its own NAS: its domain is the EMS geo object of the NAS address. */
    protected fun lookupApDomainInNAS(nasIp: String?, usv: UserSessionValue): Future<Unit> {
        if (usv.apDomain != null || nasIp == null) return Future.succeededFuture()
        val geoMap: IMap<String, String> = mysqlNasMap.getHazelcastInstanceMap("mysqlGeoObj")
        return Future.fromCompletionStage(geoMap.getAsync(nasIp)).map { domain ->
            domain?.let { usv.apDomain = it }
            Unit
        }
    }

    /** The accounting interval of the session's SSID, else the default one. */
    protected fun lookUpAcctInterval(json: JsonObject, domain: String?, usv: UserSessionValue): Future<Unit> {
        val ssid = json.getString(JsonMsgLabel.ssid_name.name) ?: usv.acctSsid
        if (ssid == null || domain == null) {
            usv.acctinterval = defaultIntervalS
            return Future.succeededFuture()
        }
        return Future.fromCompletionStage(mysqlSsidMap.getAsync(SsidKey(ssid, domain, usv.apDomain))).map { sv ->
            usv.acctinterval = sv?.acctinterval ?: defaultIntervalS
            Unit
        }
    }

    /** Whether the user is shown advertising: the radreply attribute Cyberix-Advertising. */
    protected fun lookupAdvertising(name: String, domain: String, usv: UserSessionValue): Future<Unit> {
        val promise = Promise.promise<Unit>()
        radiusMysqlClient.querySingleWithParams(SELECT_ADVERTISING, JsonArray().add(name).add(domain)) { r ->
            if (r.succeeded()) {
                r.result()?.getString(0)?.let { usv.advertising = if (it.toBoolean() || it == "1") 1 else 0 }
                promise.complete(Unit)
            } else {
                promise.fail(r.cause())
            }
        }
        return promise.future()
    }

    /** Stamps the last activity of the device's MAC entry, if it has one. */
    protected fun updateMacLastActivity(time: LocalDateTime?, callingStationId: String?, domain: String?): Future<Unit> {
        val mac = MacUtils.dbFormatMac(callingStationId)
        if (time == null || mac == null || domain == null) return Future.succeededFuture()
        val promise = Promise.promise<Unit>()
        pcrfMysqlClient.updateWithParams(UPDATE_MAC_ACTIVITY, JsonArray().add(time.toString()).add(mac).add(domain)) { r ->
            if (r.succeeded()) promise.complete(Unit) else promise.fail(r.cause())
        }
        return promise.future()
    }

    /** The session lives intervalNumberExpired accounting intervals without news, at least its timeout. */
    protected fun computeTTLSeconds(usv: UserSessionValue): Long {
        val interval = (usv.acctinterval ?: defaultIntervalS).toLong()
        val ttl = interval * intervalNumberExpired
        return maxOf(ttl, 1L)
    }

    private fun <K, V> IMap<*, *>.getHazelcastInstanceMap(name: String): IMap<K, V> =
        Hazelcast.getAllHazelcastInstances().first().getMap(name)

    companion object {
        private const val SELECT_ADVERTISING =
            "SELECT value FROM radreply WHERE username=? AND domain=REVERSE(?) AND attribute='Cyberix-Advertising' LIMIT 1"
        private const val UPDATE_MAC_ACTIVITY = "UPDATE macs SET last_activity=? WHERE mac=? AND domain=?"
    }
}
