/*
 * Turns a generic MySQL config with url, user and max_pool_size keys into a HikariCP config and
 * asks Vert.x for a shared JDBC client of the rxjava flavour. The caller's config is copied, so it
 * stays unchanged, and its original keys remain beside the added ones.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import io.vertx.core.json.JsonObject
import io.vertx.rxjava.core.Vertx
import io.vertx.rxjava.ext.jdbc.JDBCClient

/**
 * Class that create singleton [JDBCClient] objects from config
 */
class MySqlClientFactoryVersion2 {
    companion object {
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
            // Calls with the same dataSourceName on one Vertx instance share one data source, so
            // only the first call's config takes effect.
            return JDBCClient.createShared(vertx, c, dataSourceName)
        }
    }
}
