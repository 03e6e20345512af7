package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.jdbc.JDBCClient;

import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2;

/** The shared JDBC client of a database section for the verticles written on the core API. */
public final class MySQLClientFactory {

    private MySQLClientFactory() {
    }

    public static JDBCClient createShared(Vertx vertx, JsonObject config, String dataSourceName) {
        return MySqlClientFactoryVersion2.Companion.createShared(io.vertx.reactivex.core.Vertx.newInstance(vertx), config,
                dataSourceName).getDelegate();
    }
}
