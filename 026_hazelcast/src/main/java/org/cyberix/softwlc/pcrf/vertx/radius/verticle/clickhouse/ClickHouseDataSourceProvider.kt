/*
 * Provides the DataSource behind the Vert.x JDBC client for ClickHouse. It reads the user,
 * password, URL and actualization period from the client config and builds a
 * BalancedClickhouseDataSource. That data source picks among the hosts it currently sees as
 * reachable, and the result is wrapped in a Hikari connection pool.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.clickhouse

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import io.vertx.core.json.JsonObject
import io.vertx.ext.jdbc.spi.impl.HikariCPDataSourceProvider
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import ru.yandex.clickhouse.BalancedClickhouseDataSource
import ru.yandex.clickhouse.settings.ClickHouseProperties
import java.util.concurrent.TimeUnit
import javax.sql.DataSource

class ClickHouseDataSourceProvider : HikariCPDataSourceProvider() {
    override fun getDataSource(config: JsonObject): DataSource {
        // This key must be present and numeric, because the value is passed below as the
        // actualization period in milliseconds.
        val pingPeriod = config.getInteger(JsonMsgLabel.actualization_period_ms.name)
        val username = config.getString(JsonMsgLabel.user_name.name)
        val password = config.getString(JsonMsgLabel.user_password.name)
        val url = config.getString(JsonMsgLabel.url.name)
        val clickConfig = ClickHouseProperties()
        clickConfig.user = username
        clickConfig.password = password
        val balancedDataSource = BalancedClickhouseDataSource(url, clickConfig)
        // periodically re-check which ClickHouse hosts are reachable
        balancedDataSource.scheduleActualization(pingPeriod, TimeUnit.MILLISECONDS)
        // Only the data source is set here, so every other pool setting keeps its Hikari default,
        // because this method reads no other config keys.
        val conf = HikariConfig()
        conf.dataSource = balancedDataSource
        return HikariDataSource(conf)
    }
}
