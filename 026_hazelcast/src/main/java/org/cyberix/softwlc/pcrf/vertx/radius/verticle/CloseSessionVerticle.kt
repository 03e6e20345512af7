/*
 * Periodically closes idle sessions that were never accepted. start binds the distributed sessions
 * map and sets a timer. On each tick the whole map is filtered on a worker thread, and close runs
 * for each stale entry: it sends a store request on the event bus, and once that request is
 * answered or fails, it removes the entry from the map.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import com.hazelcast.core.Hazelcast
import com.hazelcast.map.IMap
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.AbstractVerticle
import java.time.LocalDateTime
import org.apache.logging.log4j.LogManager
import org.cyberix.softwlc.hazelcast.radius.SessionAuthState
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue

/**
 * Every session.check.period.s closes the cached sessions that are not accepted (never authorized,
 * rejected or disconnected) and have had no activity for unauth.store.time.s: each is stored in
 * radacct (storeCachedSession to acct.db.store.verticle) and removed from the sessions map.
 * Accepted sessions are closed by their Stop or by their expiry (EntryExpiredListenerVerticle).
 */
class CloseSessionVerticle : AbstractVerticle() {
    private val logger = LogManager.getLogger(CloseSessionVerticle::class.java)
    private lateinit var userMap: IMap<SessionKey, UserSessionValue>

    override fun start() {
        userMap = Hazelcast.getAllHazelcastInstances().iterator().next().getMap(PcrfDatabase.sessions.name)
        // copy leaves the shared defaults untouched, and each key in the config's session storage
        // section overrides the matching default.
        val storage = PcrfConst.SESSION_STORAGE_DEFAULT.copy().mergeIn(config().getJsonObject(PcrfConst.SESSION_STORAGE, JsonObject()))
        val unauthStoreS = storage.getLong(PcrfConst.UNAUTH_STORE_TIME_S)
        vertx.setPeriodic(storage.getLong(PcrfConst.SESSION_CHECK_PERIOD_S) * PcrfConst.MS) {
            // Reading every entry of the distributed map blocks, so the filter runs in
            // executeBlocking, off the event loop.
            vertx.rxExecuteBlocking<List<Map.Entry<SessionKey, UserSessionValue>>> { p ->
                val before = LocalDateTime.now().minusSeconds(unauthStoreS)
                // Idle time counts from lastActivity, else authDate, else startDate, and a session
                // with none of them is always stale. With unauthStoreS 300 at 12:00, a last
                // activity at 11:50 is before 11:55, so that session is closed; one at 11:58 is
                // kept.
                p.complete(userMap.entries.filter { (_, v) ->
                    v.authStatus != SessionAuthState.ACCEPTED.number &&
                            (v.lastActivity ?: v.authDate ?: v.startDate)?.isBefore(before) ?: true
                })
            }.subscribe({ stale -> stale.forEach { (key, value) -> close(key, value) } }, { logger.error("Session check failed", it) })
        }
        logger.error("Started. Version: ${javaClass.`package`.implementationVersion}")
    }

    private fun close(key: SessionKey, value: UserSessionValue) {
        // Key fields are merged over value fields, so where both have the same name, the key's
        // value wins.
        val message = JsonObject(value.toMap()).mergeIn(JsonObject(key.toMap()))
            .put(JsonMsgLabel.command.name, PcrfCommand.storeCachedSession.name)
            .put(JsonMsgLabel.acct_status.name, 2)
        vertx.eventBus().request<Any>(PcrfConst.ACCT_DB_STORE_VERTICLE, message) {
            if (it.failed()) logger.error("Failed to store closed session {}", key, it.cause())
            // This runs on success and on failure alike, so a session is removed even when storing
            // it failed.
            userMap.removeAsync(key)
        }
    }
}
