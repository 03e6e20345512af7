/*
 * A contract with no code of its own: column names and values are appended to a StringBuilder, and
 * arguments are built from a JsonObject and a session.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue

interface RadAcctBuildQuery {
    fun StringBuilder.appendNames()

    fun StringBuilder.appendValues()

    fun appendArgs(o: JsonObject, lruSession: UserSessionValue): JsonArray

    fun getInsertQuery(): String
}
