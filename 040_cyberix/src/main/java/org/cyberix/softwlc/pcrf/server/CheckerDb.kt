package org.cyberix.softwlc.pcrf.server

import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.CompositeFuture
import io.vertx.rxjava.core.Future
import io.vertx.rxjava.core.Vertx
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.trylib.Try
import rx.Single

/**
 * Checks the connection with the databases.
 * Connects to the radius, auth service, ems and pcrf databases.
 */
class CheckerDb(private val vertx : Vertx, private val mainConfig : JsonObject) {

	private val logger = LoggerFactory.getLogger(CheckerDb::class.java)

	/**
	 * Succeeds when a shared client can be created from the "sql.pcrf" config, falling back to the
	 * default when the key is absent. The client is closed straight away, so no connection
	 * outlives the check.
	 */
	private fun checkPcrfDb() : Future<Unit> {
		val future = Future.future<Unit>()
		Try {
			val clientConfig = mainConfig.getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT)
			MySqlClientFactoryVersion2.createShared(vertx, clientConfig, "sql.pcrf")
		}.fold(
			{
				// Creation errors are caught by Try, logged and passed on as a failed future
				// instead of being thrown to the caller.
				logger.error("Not connection to cyberix-pcrf db {}", it)
				future.fail(it)
			}, {
				it.close()
				future.complete()
			}
		)
		return future
	}

	private fun checkEmsDb() : Future<Unit> {
		val future = Future.future<Unit>()
		Try {
			val clientConfig = mainConfig.getJsonObject("sql.ems", DbConst.EMS_DB_DEFAULT)
			MySqlClientFactoryVersion2.createShared(vertx, clientConfig, "sql.ems")
		}.fold(
			{
				logger.error("Not connection to ems-db {}", it)
				future.fail(it)
			}, {
				it.close()
				future.complete()
			}
		)
		return future
	}

	private fun checkRadiusDb() : Future<Unit> {
		val future = Future.future<Unit>()
		Try {
			val clientConfig = mainConfig.getJsonObject("radius", DbConst.RADIUS_DB_DEFAULT)
			MySqlClientFactoryVersion2.createShared(vertx, clientConfig, "radius")
		}.fold(
			{
				logger.error("Not connection to radius-db {}", it)
				future.fail(it)
			}, {
				it.close()
				future.complete()
			}
		)
		return future
	}

	private fun checkAuthServiceDb() : Future<Unit> {
		val future = Future.future<Unit>()
		Try {
			val clientConfig = mainConfig.getJsonObject("sql.auth.service", DbConst.SQL_AUTH_SRV_DEFAULT)
			MySqlClientFactoryVersion2.createShared(vertx, clientConfig, "sql.auth.service")
		}.fold(
			{
				logger.error("Not connection to auth-service-db {}", it)
				future.fail(it)
			}, {
				it.close()
				future.complete()
			}
		)
		return future
	}

	/**
	 * Runs all four checks and completes only if every one succeeds; the first failure fails the
	 * result. Each check resolves synchronously when called, so the composite sees already-settled
	 * futures.
	 */
	fun checkConnections() : Single<Unit> {
		val future = Future.future<Unit>()
		CompositeFuture
			.all(checkRadiusDb(), checkAuthServiceDb(), checkEmsDb(), checkPcrfDb())
			.rxSetHandler()
			.subscribe({ future.complete() }, {
				logger.error("Check connection failed {}", it)
				future.fail(it)
			})

		// The Single emits once, when the composite settles.
		return future.rxSetHandler()
	}

}
