package org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth

import io.reactivex.Maybe
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.Vertx
import io.vertx.reactivex.ext.mongo.MongoClient
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.pcrf.common.mongo.PcrfCollection
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel

/**
 * The MAC entries of the Mongo collection macs of mongo.pcrf, the one the NBI's pcrfMacsStorage keeps
 * ({mac, user_name, user_domain, expires, open_timeout, last_activity}, the dates ISO date-times),
 * shared by MacAuthVerticle and MacAuthVerticleCmd.
 */
internal object MacStore {
    val COLLECTION = PcrfCollection.macs.name

    fun client(vertx: Vertx, config: JsonObject): MongoClient =
        MongoClient.createShared(vertx, config.getJsonObject("mongo.pcrf", DbConst.MONGO_PCRF_DEFAULT), "mongo.pcrf")

    /** The entry of a MAC ("aa:bb:cc:dd:ee:ff"; the NBI keeps a MAC as given: either case, ':' or '-') in a domain. */
    fun byMac(mac: String, domain: String): JsonObject = JsonObject()
        .put(JsonMsgLabel.mac.name, JsonObject().put("\$regex", "^" + mac.replace(":", "[:-]") + "$").put("\$options", "i"))
        .put(JsonMsgLabel.user_domain.name, domain)

    /** The entry as JSON (mac, user_domain, user_name, expires, open_timeout, last_activity). */
    fun find(client: MongoClient, mac: String, domain: String): Maybe<JsonObject> =
        client.rxFindOne(COLLECTION, byMac(mac, domain), null).map { it.apply { remove("_id") } }
}
