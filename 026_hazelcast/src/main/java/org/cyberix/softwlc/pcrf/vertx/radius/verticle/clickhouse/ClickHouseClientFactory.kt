/*
 * Creates a non-shared Vert.x JDBCClient that gets its connections from
 * ClickHouseDataSourceProvider.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.clickhouse

import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.Vertx
import io.vertx.reactivex.ext.jdbc.JDBCClient

class ClickHouseClientFactory {
    companion object {
        fun createNonShared(vertx: Vertx, config: JsonObject): JDBCClient {
            // The config is copied so that adding provider_class does not change the caller's
            // JsonObject.
            val c = config.copy().put(
                "provider_class",
                "org.cyberix.softwlc.pcrf.vertx.radius.verticle.clickhouse.ClickHouseDataSourceProvider"
            )
            return JDBCClient.create(vertx, c)
        }
    }
}
