package org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth

import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.ext.sql.SQLConnection
import net.jradius.packet.RadiusResponse
import org.cyberix.softwlc.pcrf.vertx.radius.AuthResult

/**
 * Each check reads attribute, op and value rows for the params pair of user name and domain; each
 * append adds reply rows to the response.
 */
interface MacAuthRadInteraction {

    /**
     * Check group related check attributes
     */
    fun checkGroup(conn: SQLConnection, params: JsonArray, request: JsonObject): Future<AuthResult>

    /**
     * Check user related attribute
     */
    fun checkUser(conn: SQLConnection, params: JsonArray, request: JsonObject): Future<AuthResult>

    /**
     * Check "common" attribute
     */
    fun checkCommon(conn: SQLConnection, params: JsonArray, request: JsonObject): Future<AuthResult>

    /**
     * Append group attributes to reply packet
     */
    fun appendGroup(conn: SQLConnection, params: JsonArray, accept: RadiusResponse, open: Boolean): Future<Unit>

    /**
     * Attach attribute values received from DB to reply packet
     */
    fun appendProfile(attrs: List<JsonArray>, response: RadiusResponse, open: Boolean, promise: Promise<Unit>)

    /**
     * Append user attributes to reply packet
     */
    fun appendUser(conn: SQLConnection, params: JsonArray, accept: RadiusResponse, open: Boolean): Future<Unit>
}
