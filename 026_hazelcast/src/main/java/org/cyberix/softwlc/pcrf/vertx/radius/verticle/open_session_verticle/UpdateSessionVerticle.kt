/*
 * Handles update requests arriving on the event bus address update.session.verticle by changing
 * one stored user session in the shared Hazelcast sessions map. A request is checked by validate
 * and turned into an UpdateSchema that yields the SessionKey. The key is first read
 * asynchronously, and userCallback turns that read into a promise outcome. On success the entry is
 * locked, read again, changed from the args object and written back, and the sender gets a success
 * reply. A missing session or a read error is answered with a failure code instead.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import com.hazelcast.core.Hazelcast
import com.hazelcast.map.IMap
import io.vertx.core.Promise
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.core.eventbus.Message
import java.util.concurrent.TimeUnit
import java.util.function.BiConsumer
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue

/**
 * Used to edit user session in the session map
 */
class UpdateSessionVerticle : AbstractVerticle() {

    private lateinit var logger : Logger
    private lateinit var userMap : IMap<SessionKey, UserSessionValue>

    override fun start(startPromise: Promise<Void>?) {
        logger = LogManager.getLogger(UpdateSessionVerticle::class.java)

        // Takes the first Hazelcast instance already running in this JVM; if none has been
        // started, next() throws and start fails.
        val hazelcastInstance = Hazelcast.getAllHazelcastInstances().iterator().next()
        userMap = hazelcastInstance.getMap(PcrfDatabase.sessions.name)

        vertx
            .eventBus()
            .consumer<JsonObject>("update.session.verticle") { message:Message<JsonObject> ->
                execute(message)
            }
            .rxCompletionHandler()
            .subscribe(
                {
                    logger.error("Started. Version: {${UpdateSessionVerticle::class.java.`package`.implementationVersion}}")
                    startPromise?.complete()
                },
                {
                    startPromise?.fail(it)
                }
            )
    }

    /**
     * Returns true only when nas_ip, session and a non-empty args object are present; vrf falls
     * back to "1" when absent, so it never decides the result.
     */
    private fun validate(json: JsonObject): Boolean {
        val nas_ip  = json.getString(JsonMsgLabel.nas_ip.name)
        val vrf     = json.getString(JsonMsgLabel.vrf.name, "1")
        val session = json.getString(JsonMsgLabel.session.name)
        val set     = json.getJsonObject(JsonMsgLabel.args.name)

        return nas_ip != null && vrf != null && session != null && set != null && !set.isEmpty
    }

    private fun execute(message: Message<JsonObject>) {
        val request = message.body()

        if(validate(request)) {
            // Built only after validate has passed: on a request missing nas_ip, session or args,
            // create would pass a null into a non-null constructor parameter.
            val schema = UpdateSchema.create(request)
            val sessionKey = schema.sessionKey

            val promise = io.vertx.reactivex.core.Promise.promise<UserSessionValue>()
            promise.future().onComplete(
                {
                    // The entry is locked and read again, so concurrent updates to the same key
                    // are applied one after another on the current stored value.
                    userMap.lock(sessionKey)
                    try {
                        val current = userMap.get(sessionKey)
                        // Null here means the session disappeared between the asynchronous read
                        // and the lock, and it gets the same storage error code as a failed read.
                        if (current != null) {
                            current.setFromJson(schema.set, logger)
                            // Written back with putTransient and a TTL of 0, so the updated entry gets no
                            // expiry of its own from this call; the whole value replaces the stored one.
                            userMap.putTransient(sessionKey, current, 0, TimeUnit.SECONDS)
                            PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
                        } else {
                            logger.error("error by key " + sessionKey)
                            PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, null, logger)
                        }
                    } finally {
                        userMap.unlock(sessionKey)
                    }
                },
                {
                    logger.error("error by key " + sessionKey)
                    PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, it, logger)
                }
            )
            // whenCompleteAsync runs the callback off the event loop; the handlers above are already
            // registered, so they run on that thread when the promise completes.
            userMap.getAsync(sessionKey).whenCompleteAsync(userCallback(promise))
        }
        else{
            // Invalid requests never touch the map; the reply carries the incompletePacket code
            // and names the required fields.
            PcrfJsonTools.replyRxFail(
                PcrfErrorCode.incompletePacket, message,null,logger,"nas_ip, vrf, session or args"
            )
        }
    }

    /**
     * Adapts the map's completion callback to the promise: a value completes it, a null value with
     * no error fails it as not found, and any error fails it and logs the message of that error's
     * cause.
     */
    private fun userCallback(promise : io.vertx.reactivex.core.Promise<UserSessionValue>) : BiConsumer<UserSessionValue, Throwable> {
        return BiConsumer { response, t ->
            if (t == null){
                if (response != null)
                    promise.complete(response)
                else {
                    promise.fail("Session not found by key")
                    logger.error("Session not found")
                }
            }
            else {
                promise.fail("can't get user from Map")
                logger.error("can't get user from map ${t.cause?.message}")
            }
        }
    }

    private class UpdateSchema private constructor(
        val nasIp: String,
        val vrf: String,
        val session: String,
        val set: JsonObject
    ) {
        /**
         * Builds a new key from the three fields on each read, with vrf already defaulted; execute
         * reads it once and uses that key for the lock, read, write and unlock. For example nas_ip
         * "n1", no vrf and session "s1" give SessionKey("n1", "1", "s1").
         */
        val sessionKey
            get() = SessionKey(nasIp, vrf, session)

        companion object {
            fun create(json: JsonObject): UpdateSchema {
                return UpdateSchema(
                    json.getString(JsonMsgLabel.nas_ip.name),
                    json.getString(JsonMsgLabel.vrf.name, "1"),
                    json.getString(JsonMsgLabel.session.name),
                    json.getJsonObject(JsonMsgLabel.args.name)
                )
            }
        }
    }
}
