package org.cyberix.softwlc.pcrf.common.utils

import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.Vertx
import io.vertx.reactivex.ext.jdbc.JDBCClient

class MySqlClientFactoryVersion2 {
    companion object {
        /**
         * Создаёт общий JDBC-клиент на основе конфига
         * @param vertx RX инстанс Vertx
         * @param config JsonObject конфига. Нужно точно содержать поля url, max_pool_size и user
         * @param dataSourceName имя общего источника данных
         * @return RX JDBC-клиент
         */
        @JvmStatic
        fun createShared(vertx: Vertx, config: JsonObject, dataSourceName: String): JDBCClient {
            // Works on a copy so the caller's config is left unchanged; url, user and
            // max_pool_size are mapped to the HikariCP key names.
            val c = config
                .copy()
                .put("provider_class", "io.vertx.ext.jdbc.spi.impl.HikariCPDataSourceProvider")
                .put("driver_class", "com.mysql.jdbc.Driver")
                .put("jdbcUrl", config.getString("url"))
                .put("username", config.getString("user"))
                .put("maximumPoolSize", config.getInteger("max_pool_size"))
                .put("minimumIdle", 1)
                .put("connectionTimeout", 10000)
                .put("validationTimeout", 3000)
                .put("poolName", dataSourceName + "-shared")
                .put(
                    "datasource", JsonObject()
                        .put("cachePrepStmts", "true")
                        .put("prepStmtCacheSize", "250")
                        .put("prepStmtCacheSqlLimit", "2048")
                )

            // Only the data source named sql.pcrf gets the custom row decoder; every other name
            // uses the default one.
            if ("sql.pcrf" == dataSourceName) {
                c.put("decoderCls", PcrfClientCustomJDBCDecoder::class.java.name)
            }
            // Clients sharing one dataSourceName share one pool, so the first config used for that
            // name sets it up.
            return JDBCClient.createShared(vertx, c, dataSourceName)
        }
    }
}
