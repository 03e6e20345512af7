/*
 * Declares callback-based lookups for a tariff by name and domain, as raw JSON or with its
 * attributes, and for a user's integer state.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import io.vertx.core.AsyncResult
import io.vertx.core.Handler
import io.vertx.core.Promise
import io.vertx.core.json.JsonObject

import org.cyberix.softwlc.pcrf.vertx.radius.verticle.TariffWithAttributes

interface TariffStorageVersion2 {

    fun getTariff(name: String?, domain: String?, tariffHandler: Handler<AsyncResult<JsonObject>>)

    /**
     * Unlike getTariff, this lookup requires name and domain to be non-null.
     */
    fun getTariffWithAttributes(name: String, domain: String, tariffHandler: Handler<AsyncResult<TariffWithAttributes>>)

    fun getUserState(user: String, domain: String, promise: Promise<Int>)
}
