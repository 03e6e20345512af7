/*
 * Probes four database sections of the main configuration by creating a shared MySQL client for
 * each and closing it again. The results are combined into one future that succeeds with an empty
 * string only when every client was created.
 */
package org.cyberix.softwlc.pcrf.server

import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.Vertx
import org.apache.logging.log4j.LogManager
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.trylib.Try

class CheckerDb(private val vertx : Vertx, private val mainConfig : JsonObject) {

	private val logger = LogManager.getLogger(CheckerDb::class.java)

	/**
	 * Creates the shared client of one database section and closes it again; a failure to create
	 * it fails the check.
	 */
	private fun checkDb(section: String, default: JsonObject, name: String) : Future<Unit> {
		val promise = Promise.promise<Unit>()
		Try {
			// A missing section falls back to its default from DbConst, so the check can pass even
			// when the section is not configured.
			val clientConfig = mainConfig.getJsonObject(section, default)
			MySqlClientFactoryVersion2.createShared(vertx, clientConfig, section)
		}.fold(
			{
				logger.error("Not connection to {} {}", name, it)
				promise.fail(it)
			}, {
				// The client is closed at once, because only its creation is being tested.
				it.close()
				promise.complete()
			}
		)
		return promise.future()
	}

	/**
	 * Future.all fails as soon as any of the four checks fails, while checkDb has already logged
	 * which database failed.
	 */
	fun checkConnections() : Future<String> =
		Future.all(checkDb("radius", DbConst.RADIUS_DB_DEFAULT, "radius-db"),
			checkDb("sql.auth.service", DbConst.SQL_AUTH_SRV_DEFAULT, "auth-service-db"),
			checkDb("sql.ems", DbConst.EMS_DB_DEFAULT, "ems-db"),
			checkDb("sql.pcrf", DbConst.PCRF_DB_DEFAULT, "cyberix-pcrf db"))
			.onFailure { logger.error("Check connection failed {}", it) }
			.map { "" }
}
