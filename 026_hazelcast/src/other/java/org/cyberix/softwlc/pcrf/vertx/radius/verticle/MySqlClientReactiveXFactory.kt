/*
 * Builds the same HikariCP config as the rxjava factory but returns a reactivex JDBC client. The
 * input config is copied, so the caller's object stays unchanged.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.Vertx
import io.vertx.reactivex.ext.jdbc.JDBCClient

/**
 * Class that create singleton [JDBCClient] objects from config
 */
class MySqlClientReactiveXFactory {
    companion object {
        /**
         * Lets Java code call createShared on the class itself. The pool keeps at least one idle
         * connection, and the timeouts are in milliseconds.
         */
        @JvmStatic
        fun createShared(vertx: Vertx, config: JsonObject, dataSourceName: String): JDBCClient {
            // Convert generic JDBC configuration to Hikari-specific
            val c = config.copy()
                .put("provider_class", "io.vertx.ext.jdbc.spi.impl.HikariCPDataSourceProvider")
                .put("driver_class", "com.mysql.jdbc.Driver")
                .put("jdbcUrl", config.getString("url"))
                .put("username", config.getString("user"))
                .put("maximumPoolSize", config.getInteger("max_pool_size"))
                .put("minimumIdle", 1)
                .put("connectionTimeout", 10000)
                .put("validationTimeout", 3000)
                .put(
                    "datasource", JsonObject()
                        .put("cachePrepStmts", "true")
                        .put("prepStmtCacheSize", "250")
                        .put("prepStmtCacheSqlLimit", "2048")
                )
            // A second call with an existing dataSourceName reuses that data source and ignores
            // the new settings.
            return JDBCClient.createShared(vertx, c, dataSourceName)
        }
    }
}
