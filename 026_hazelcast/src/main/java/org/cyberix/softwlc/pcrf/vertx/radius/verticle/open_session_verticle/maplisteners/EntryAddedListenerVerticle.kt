/*
 * Announces newly added user sessions to Kafka. On start it takes the sessions map from the first
 * Hazelcast instance in the process and registers a local entry-added listener, filtered by a
 * predicate on the value, so only entries owned by this member are seen. Start completes once the
 * registration call returns.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.maplisteners

import com.hazelcast.core.Hazelcast
import com.hazelcast.map.IMap
import com.hazelcast.map.listener.EntryAddedListener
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

class EntryAddedListenerVerticle: AbstractVerticle() {

    private lateinit var logger : Logger
    private lateinit var userMap : IMap<SessionKey, UserSessionValue>

    @Throws(Exception::class)
    override fun start(startPromise: Promise<Void>) {
        logger = LogManager.getLogger(EntryAddedListenerVerticle::class.java)
        // Takes whichever instance the iterator yields first; with none running, next() throws and
        // start fails.
        val hazelcastInstance = Hazelcast.getAllHazelcastInstances().iterator().next()
        userMap = hazelcastInstance.getMap(PcrfDatabase.sessions.name)

        // A local listener fires only for entries owned by this member, so each addition is sent
        // to Kafka once across the cluster rather than by every member.
        userMap.addLocalEntryListener(
            EntryAddedListener<SessionKey, UserSessionValue> {
                val key = it.key
                // The value is present because the listener is registered with includeValue set to
                // true.
                val addedValue = it.value
                vertx.notifyKafkaIfEnabled(key, addedValue, config(), KafkaSessionEvent.SESSION_ADDED, logger)
                      },
            Predicate { this.getNotNullFieldsPredicate(it.value) },
            true
        )

        logger.error("Started. Version: ${EntryAddedListenerVerticle::class.java.`package`.implementationVersion}")
        startPromise.complete()
    }


    /**
     * Entries whose name, domain or calledStationId is null or empty fail the predicate and raise
     * no event.
     */
    private fun getNotNullFieldsPredicate(usv: UserSessionValue) =
        !usv.name.isNullOrEmpty() &&
                !usv.domain.isNullOrEmpty() &&
                !usv.calledStationId.isNullOrEmpty()
}
