/*
 * Declares what an implementer supplies to build an insert query: appenders for the name and value
 * parts, and arguments drawn from a JSON message and a session.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.tools

import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue

interface RadAcctBuildQuery {
    fun StringBuilder.appendNames()

    fun StringBuilder.appendValues()

    fun appendArgs(o: JsonObject, lruSession: UserSessionValue): JsonArray

    fun getInsertQuery(): String
}
