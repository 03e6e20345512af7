/*
 * Looks up the name of the top-level domain, the DOMAINS row whose parentId is 0, through a shared
 * JDBC client built from the "sql.ems" config section, and falls back to "root" when nothing
 * usable comes back.
 */
package org.cyberix.softwlc.pcrf.server

import io.reactivex.Single
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.kotlin.core.json.get
import io.vertx.reactivex.core.Vertx
import io.vertx.reactivex.ext.jdbc.JDBCClient
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2

object ServerUtils {
    fun loadRoot(vertx: Vertx, mainConfig: JsonObject): Single<String> {
        val dbConfig = mainConfig.getJsonObject("sql.ems", DbConst.EMS_DB_DEFAULT)
        val mySqlClient: JDBCClient = MySqlClientFactoryVersion2.createShared(vertx, dbConfig, "sql.ems")
        // A null first column maps to "root", and a query with no matching row also yields "root"
        // through toSingle. The client is closed once the query ends, whether it succeeds, finds
        // nothing or fails.
        return mySqlClient
            .rxQuerySingleWithParams(
                "SELECT name FROM DOMAINS WHERE parentId=?",
                JsonArray().add(0)
            )
            .map { row -> row.get<String?>(0) ?: "root" }
            .doAfterTerminate { mySqlClient.close() }
            .toSingle("root")
    }
}
