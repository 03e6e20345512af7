/*
 * Handles RADIUS accounting messages from the event bus and charges each session's usage against
 * the user's stored quotas. Only Stop records change anything: the traffic and session time are
 * subtracted from the user's radreply limits, and then both limits are checked. If either limit is
 * at or below zero and the user has no Cyberix-User-State row, the user is marked deactivated in
 * radcheck and radstat. The work passes from updateQuotaInDb to storeData, then queryProperties,
 * then isNotSpecialRole, and each step hands the same result handler along to be completed at the
 * end.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.core.eventbus.Message
import io.vertx.reactivex.ext.jdbc.JDBCClient
import kotlin.Pair
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2
import org.intellij.lang.annotations.Language

class UpdateQuotaVerticle : AbstractVerticle() {
    /**
     * Set in start, so it is not ready until the verticle is deployed.
     */
    internal lateinit var logger: Logger
    /**
     * A shared client for the "radius" database, created in start before the consumer is
     * registered.
     */
    private lateinit var radiusDb: JDBCClient

    companion object {
        /**
         * The stored text value is cast to DECIMAL(65, 0) so that large byte counts are subtracted
         * as whole numbers, for example '5000' minus 1000 gives 4000. Every query here matches the
         * domain against REVERSE of the passed value, so the column holds the domain reversed.
         */
        @Language("SQL")
        private const val TRAFFIC_LIMIT_SQL = """
            UPDATE radreply
             SET value = CAST(value AS DECIMAL(65, 0)) - ?
              WHERE username = ? AND domain = REVERSE(?)
               AND attribute = 'Cyberix-Traffic-Limit';
        """

        /**
         * Subtracts the seconds used from the time limit. For example, a value of 200 minus a
         * session_time of 300 gives -100, which LIMIT_OVER_SQL then counts as used up.
         */
        @Language("SQL")
        private const val TIME_LIMIT_SQL = """
            UPDATE radreply
             SET value = value - ?
              WHERE username = ? AND domain = REVERSE(?)
               AND attribute = 'Cyberix-Work-Time-Limit';
        """

        /**
         * Counts how many of the user's two limit rows have reached zero or less, so any count
         * above zero means a quota is used up.
         */
        @Language("SQL")
        private const val LIMIT_OVER_SQL = """
            SELECT count(*) FROM radreply
             WHERE username = ? AND domain = REVERSE(?)
              AND (attribute = 'Cyberix-Traffic-Limit' OR attribute = 'Cyberix-Work-Time-Limit')
               AND value <= 0;
        """

        /**
         * A count above zero means the user has a Cyberix-User-State row, which exempts them from
         * deactivation.
         */
        @Language("SQL")
        private const val USER_ROLE_SQL = """
            SELECT count(*) FROM radreply
             WHERE username = ? AND domain = REVERSE(?)
              AND attribute = 'Cyberix-User-State';
        """

        /**
         * An upsert, so a repeated deactivation overwrites the existing row instead of failing on
         * the duplicate key.
         */
        @Language("SQL")
        private const val RADCHECK_DEACT_SQL = """
            INSERT INTO radcheck(username, domain, attribute, op, value)
             VALUES (?, REVERSE(?), 'Cyberix-User-Deactivated', '==', 'true')
              ON DUPLICATE KEY UPDATE op = '==', value = 'true';
        """

        @Language("SQL")
        private const val RADSTAT_DEACT_SQL = """
            UPDATE radstat SET deactivated = 1
             WHERE username = ?
              AND userdomain = REVERSE(?);
        """

    }

    /**
     * All fields are nullable because the JsonObject getters return null when a key is absent.
     */
    inner class RequestParams(
            val userName: String?,
            val domain: String?,
            val trafficUsed: Long?,
            val timeUsed: Long?
    ) {
        /**
         * Logs every missing field rather than stopping at the first one. It returns false if any
         * field is null.
         */
        fun validate(handler: Handler<AsyncResult<Void>>): Boolean {
            var isValid = true
            val pairs = listOf(
                    Pair(userName, JsonMsgLabel.user_name.name),
                    Pair(domain, JsonMsgLabel.user_domain.name),
                    Pair(trafficUsed, JsonMsgLabel.output_octets_64.name),
                    Pair(timeUsed, JsonMsgLabel.session_time.name)
            )

            pairs
                    .filter { it.first == null }
                    .forEach {
                        logger.warn("No ${it.second} at packet. Say OK.")
                        isValid = false
                    }
            return isValid
        }
    }

    override fun start() {
        logger = LogManager.getLogger(UpdateQuotaVerticle::class.java)
        // Falls back to PcrfConst.RADIUS_DB_DEFAULT when the config has no "radius" object.
        val radiusConfig = config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT)
        radiusDb = MySqlClientFactoryVersion2.createShared(vertx, radiusConfig, "radius")

        vertx.eventBus().consumer<JsonObject>("acct.update.quota.verticle", this::updateQuotaInDb)

        logger.error("Started. Version: {${this.javaClass.`package`.implementationVersion}}")
    }

    /**
     * Every message gets a reply. Messages that are not Stop are acknowledged as success without
     * touching the database.
     */
    private fun updateQuotaInDb(msg: Message<JsonObject>) {
        if (isStopStatus(msg)) {
            storeData(msg) { res ->
                if (res.succeeded()) {
                    PcrfJsonTools.replyRxOk(msg, PcrfErrorCode.success)
                } else {
                    PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileProcessAcct, msg, res.cause(), logger,
                            "update quota in db")
                }
            }
        } else {
            PcrfJsonTools.replyRxOk(msg, PcrfErrorCode.success)
        }
    }

    // Accounting status 2 is Stop
    private fun isStopStatus(msg: Message<JsonObject>): Boolean {
        val request = msg.body()
        val status = request.getInteger(JsonMsgLabel.acct_status.name)
        return status != null && status == 2
    }

    private fun storeData(msg: Message<JsonObject>, handler: Handler<AsyncResult<Void>>) {
        val request: JsonObject = msg.body()
        logger.debug("Try to process: ${request}")

        val requestParams = RequestParams(
                request.getString(JsonMsgLabel.user_name.name),
                request.getString(JsonMsgLabel.user_domain.name),
                request.getLong(JsonMsgLabel.output_octets_64.name),
                request.getLong(JsonMsgLabel.session_time.name)
        )

        // A record with missing fields is still answered as success, but nothing is written for
        // it.
        if (!requestParams.validate(handler)) {
            handler.handle(Future.succeededFuture())
            return
        }

        // The order of values must match the placeholders in the SQL: the amount first, then the
        // username, then the domain.
        val paramsTraffic = JsonArray()
                .add(requestParams.trafficUsed)
                .add(requestParams.userName)
                .add(requestParams.domain)

        val paramsTime = JsonArray()
                .add(requestParams.timeUsed)
                .add(requestParams.userName)
                .add(requestParams.domain)

        val limitOverParams = JsonArray()
                .add(requestParams.userName)
                .add(requestParams.domain)

        // The steps run one after another, so the check for used-up limits sees both subtractions.
        // A failure in any of the three steps reaches the single error callback.
        radiusDb.rxUpdateWithParams(TRAFFIC_LIMIT_SQL, paramsTraffic)
                .flatMap { radiusDb.rxUpdateWithParams(TIME_LIMIT_SQL, paramsTime) }
                .flatMap { radiusDb.rxQueryWithParams(LIMIT_OVER_SQL, limitOverParams) }
                .subscribe({ limitOverRes ->
                    val limitSet = limitOverRes.results
                    queryProperties(limitSet, requestParams, handler)
                }, {
                            handler.handle(Future.failedFuture(RuntimeException("can't select limit sql\nrequest=${LIMIT_OVER_SQL}\nparams=$limitOverParams", it)))
                })
    }

    private fun queryProperties(
            limitSet: List<JsonArray>,
            requestParams: RequestParams,
            handler: Handler<AsyncResult<Void>>
    ) {
        // The COUNT(*) value sits in the first column of the first row. An empty result is treated
        // as not over the limit.
        val isLimitOver = limitSet.isNotEmpty() && limitSet[0].getInteger(0) > 0
        val userRoleParams = JsonArray()
                .add(requestParams.userName)
                .add(requestParams.domain)
        radiusDb.rxQueryWithParams(USER_ROLE_SQL, userRoleParams)
                .subscribe({ userRoleRes ->
                    val roleSet = userRoleRes.results
                    val isSpecialRole = limitSet.isNotEmpty() && roleSet[0].getInteger(0) > 0
                    isNotSpecialRole(isLimitOver, isSpecialRole, requestParams, handler)
                }, {
                            handler.handle(Future.failedFuture("can't select user_role,\nrequest=${USER_ROLE_SQL},\nparams=$userRoleParams"))
                })
    }

    /**
     * Deactivates the user only in the case described below. Every other case completes the
     * handler with success.
     */
    private fun isNotSpecialRole(
            isLimitOver: Boolean,
            isSpecialRole: Boolean,
            requestParams: RequestParams,
            handler: Handler<AsyncResult<Void>>
    ) {
        // The user is deactivated only when a limit is used up and there is no Cyberix-User-State
        // row for them.
        if (isLimitOver && !isSpecialRole) {
            logger.debug("User limit reached. Deactivating in database")
            val radCheckDeactParams = JsonArray()
                    .add(requestParams.userName)
                    .add(requestParams.domain)
            // radcheck is written first, and radstat is updated only after that insert succeeds. A
            // failure in either step fails the handler.
            radiusDb.rxUpdateWithParams(RADCHECK_DEACT_SQL, radCheckDeactParams)
                    .flatMap {
                        val radstatDeactParams = JsonArray()
                                .add(requestParams.userName)
                                .add(requestParams.domain)
                        radiusDb.rxUpdateWithParams(RADSTAT_DEACT_SQL, radstatDeactParams)
                    }
                    .subscribe({
                        logger.debug("User successfully deactivated")
                        handler.handle(Future.succeededFuture())
                    }, {
                                handler.handle(Future.failedFuture("can't insert in radstat\nrequest=${RADSTAT_DEACT_SQL}\nparams=$it"))
                    })
        } else {
            handler.handle(Future.succeededFuture())
        }
    }
}
