/*
 * Sends a session-updated event through notifyKafkaIfEnabled when a session in the shared sessions
 * map gains its username or domain. On start it takes the first Hazelcast instance running in this
 * JVM, opens the map named after PcrfDatabase.sessions and registers an update listener. The
 * listener's predicate passes only updates whose new value has both a name and a domain. The
 * handler then compares old and new values to decide whether to send.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.maplisteners

import com.hazelcast.core.Hazelcast
import com.hazelcast.core.HazelcastInstance
import com.hazelcast.map.IMap
import com.hazelcast.map.listener.EntryUpdatedListener
import com.hazelcast.query.Predicate
import io.vertx.core.Promise
import io.vertx.reactivex.core.AbstractVerticle
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.kafka.KafkaSessionEvent
import org.cyberix.softwlc.pcrf.kafka.VertxKafkaSendExtensions.notifyKafkaIfEnabled

class EntryUpdatedListenerVerticle : AbstractVerticle() {
    private lateinit var logger: Logger
    private lateinit var userMap: IMap<SessionKey, UserSessionValue>

    @Throws(Exception::class)
    override fun start(startPromise: Promise<Void>) {
        logger = LogManager.getLogger(EntryUpdatedListenerVerticle::class.java)

        // next() throws if no Hazelcast instance has been started in this JVM, so the member must
        // be up before this verticle is deployed.
        val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next() as HazelcastInstance

        userMap = hazelcast.getMap(PcrfDatabase.sessions.name)
        // A local listener fires only for entries owned by this member, so each update is handled
        // on one node rather than on every node. The trailing true asks Hazelcast to include
        // values in events, which the handler needs for both the old and the new value.
        userMap.addLocalEntryListener(
            EntryUpdatedListener<SessionKey, UserSessionValue> { e ->
                val key = e.key as SessionKey
                val old = e.oldValue as UserSessionValue
                val value = e.value as UserSessionValue

                // Reports only the first time a session has both a username and a domain; later
                // updates to an already complete session send nothing.
                if (isUsernameUpdatedFromNull(old, value) || old.domain.isNullOrEmpty()) {
                    vertx.notifyKafkaIfEnabled(key, value, config(), KafkaSessionEvent.SESSION_UPDATED, logger)
                }
            },
            Predicate<SessionKey, UserSessionValue> {
                // Tested against the new value, so an update that leaves the name or domain empty
                // never reaches the handler.
                !it.value.name.isNullOrEmpty() && !it.value.domain.isNullOrEmpty()
            },
            true
        )
        logger.error("Started. Version: " + javaClass.`package`.implementationVersion)
        startPromise.complete()
    }

    /**
     * Истина, если у сессии появилось имя пользователя, которого раньше не было.
     */
    private fun isUsernameUpdatedFromNull(old: UserSessionValue, value: UserSessionValue): Boolean {
        // Only null counts here: old name null and new name "bob" gives true, but old name "" and
        // new name "bob" gives false.
        return old.name == null && value.name != null
    }
}
