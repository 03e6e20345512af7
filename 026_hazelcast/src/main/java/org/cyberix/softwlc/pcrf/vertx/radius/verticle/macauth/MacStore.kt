package org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth

import io.reactivex.Maybe
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.ext.jdbc.JDBCClient
import java.time.LocalDateTime
import java.time.ZoneId
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel

/** The MAC entries of the pcrf table macs, shared by MacAuthVerticle and MacAuthVerticleCmd. */
internal object MacStore {
    private const val SELECT_MAC = "SELECT mac, domain, user_name, expires, open_timeout, last_activity FROM macs WHERE mac=? AND domain=?"

    /** The entry as JSON (mac, user_domain, user_name, expires, open_timeout, last_activity as a zoned date-time). */
    fun find(client: JDBCClient, mac: String, domain: String): Maybe<JsonObject> =
        client.rxQueryWithParams(SELECT_MAC, JsonArray().add(mac).add(domain)).flatMapMaybe { rs ->
            val row = rs.results.firstOrNull() ?: return@flatMapMaybe Maybe.empty<JsonObject>()
            val json = JsonObject().put(JsonMsgLabel.mac.name, row.getString(0)).put(JsonMsgLabel.user_domain.name, row.getString(1))
                .put(JsonMsgLabel.user_name.name, row.getString(2)).put(JsonMsgLabel.expires.name, row.getString(3))
                .put(JsonMsgLabel.open_timeout.name, row.getLong(4))
            row.getValue(5)?.let {
                json.put(JsonMsgLabel.last_activity.name, LocalDateTime.parse(it.toString().replace(' ', 'T')).atZone(ZoneId.systemDefault()).toString())
            }
            Maybe.just(json)
        }
}
