/*
 * Closes sessions that expire in the shared Hazelcast sessions map. On start it registers a
 * listener for expirations of entries held by this member, filtered by
 * OnlyActiveSessionsPredicate. Each expired session is marked stopped and sent to
 * acct.db.store.verticle as a storeExpiredSession record with accounting status 2. Once the store
 * request answers, the session is reported to Kafka when enabled and then deleted from the map.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.maplisteners

import com.hazelcast.core.Hazelcast
import com.hazelcast.map.IMap
import com.hazelcast.map.listener.EntryExpiredListener
import io.vertx.core.Promise
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.AbstractVerticle
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.kafka.KafkaSessionEvent
import org.cyberix.softwlc.pcrf.kafka.VertxKafkaSendExtensions.notifyKafkaIfEnabled
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.OnlyActiveSessionsPredicate

class EntryExpiredListenerVerticle: AbstractVerticle() {

    private lateinit var logger : Logger
    private lateinit var userMap : IMap<SessionKey, UserSessionValue>

    @Throws(Exception::class)
    override fun start(startPromise: Promise<Void>) {
        logger = LogManager.getLogger(EntryExpiredListenerVerticle::class.java)
        val hazelcastInstance = Hazelcast.getAllHazelcastInstances().iterator().next()
        userMap = hazelcastInstance.getMap(PcrfDatabase.sessions.name)

        // The final true asks for values in the events, which the handler needs because it reads
        // the expired session from oldValue.
        userMap.addLocalEntryListener(
            EntryExpiredListener<SessionKey, UserSessionValue> {
                val key = it.key
                val expiredValue = it.oldValue

                logger.debug("Stopping expired accepted session $key $expiredValue")
                expiredValue.setConnectInfoStop("pcrf expired")

                val message = JsonObject()
                message.put(
                    JsonMsgLabel.command.name, PcrfCommand.storeExpiredSession.name
                )
                // Key fields and session fields are merged into one flat message; acct_status is
                // put last so it overrides any same-named field from the session.
                message.mergeIn(JsonObject(key?.toMap()))
                message.mergeIn(JsonObject(expiredValue?.toMap()))
                message.put(JsonMsgLabel.acct_status.name, 2)

                // This callback runs whether or not the store succeeded: a failure is only logged,
                // and the Kafka notice and map removal still happen.
                vertx.eventBus().request<Any>("acct.db.store.verticle", message) {res ->
                    if (res.failed()) logger.error("Failed to close expired session in Mysql $key")

                    expiredValue.setAcctStatus(2)
                    vertx.notifyKafkaIfEnabled(key, expiredValue, config(), KafkaSessionEvent.SESSION_EXPIRED, logger)

                    // The map delete goes through executeBlocking so the blocking Hazelcast call
                    // does not run on the event loop.
                    vertx.executeBlocking<Void>({ it: io.vertx.reactivex.core.Promise<Void> ->
                        userMap.delete(key)
                        it.complete()
                    }, {
                        logger.debug("Removed from user session map: $key")
                    })
                }

            },
            OnlyActiveSessionsPredicate(),
            true
        )

        // The promise completes as soon as the listener is registered, without waiting for any
        // expiry.
        logger.error("Started. Version: ${EntryExpiredListenerVerticle::class.java.`package`.implementationVersion}")
        startPromise.complete()
    }
}
