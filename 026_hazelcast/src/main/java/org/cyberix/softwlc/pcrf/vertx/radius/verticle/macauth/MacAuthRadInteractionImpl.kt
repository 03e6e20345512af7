/*
 * Loads RADIUS check and reply attributes for a MAC-authenticated user from SQL tables and exposes
 * each lookup as a future. The three check methods run a query and pass the rows, the request and
 * their promise to checkProfileFuture. The two append methods run a reply query and feed the rows
 * to appendProfile, which adds attributes to the response packet the caller passes in. Each call
 * times its work with a metrics timer and fails its promise with a fixed message when the query
 * errors.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth

import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.ext.sql.SQLConnection
import net.jradius.exception.UnknownAttributeException
import net.jradius.packet.RadiusResponse
import net.jradius.packet.attribute.AttributeFactory
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.pcrf.common.cisco.CiscoAccountInfoPrefix
import org.cyberix.softwlc.pcrf.vertx.metrics.MacAuthMetrics
import org.cyberix.softwlc.pcrf.vertx.radius.AuthResult
import org.intellij.lang.annotations.Language

/**
 * Members of RadiusRuleInter are forwarded to the ruleEngine passed in, so the class keeps only
 * the metrics and a logger of its own.
 */
@Suppress("ReactiveStreamsUnusedPublisher")
class MacAuthRadInteractionImpl(
    ruleEngine: RadiusRuleInter,
    private val metrics: MacAuthMetrics
) : MacAuthRadInteraction, RadiusRuleInter by ruleEngine {

    /**
     * Every query binds two values in order, username then domain, matches the domain after
     * REVERSE, and yields rows of attribute, op and value.
     */
    companion object REQUESTS {
        @Language("SQL")
        private const val USR_REPLY = """
            SELECT attribute, op, value FROM radreply
             WHERE username = ? AND domain = REVERSE(?)
        """

        /**
         * Group queries join the user's group memberships to per-group rows, so a user in several
         * groups gets rows from all of them, repeats included.
         */
        @Language("SQL")
        private const val GRP_REPLY = """
            SELECT g.attribute, g.op, g.value FROM radusergroup r
             JOIN radgroupreply g ON g.groupname=r.groupname
             WHERE r.username=? AND r.userdomain=REVERSE(?)
        """

        @Language("SQL")
        private const val USR_CHECK = """
            SELECT attribute, op, value FROM radcheck
             WHERE username = ? AND domain = REVERSE(?)
        """

        @Language("SQL")
        private const val GRP_CHECK = """
            SELECT g.attribute, g.op, g.value FROM radusergroup r
             join radgroupcheck g ON g.groupname=r.groupname
             WHERE r.username=? AND r.userdomain=REVERSE(?)
        """

        @Language("SQL")
        private const val USR_COMMON = """
            SELECT attribute, op, value FROM radcommon
             WHERE username = ? AND domain = REVERSE(?)
        """
    }

    private val logger: Logger = LogManager.getLogger(MacAuthRadInteractionImpl::class.java)

    override fun checkGroup(conn: SQLConnection, params: JsonArray, request: JsonObject): Future<AuthResult> {
        val promise = Promise.promise<AuthResult>()
        with(metrics) {
            val checkGroup = checkGroup().time()
            // On success the rows go to checkProfileFuture with this promise before the timer
            // stops, so the timing covers the row check as well as the query.
            conn.rxQueryWithParams(GRP_CHECK, params)
                .subscribe({
                    checkProfileFuture(it.results, request, promise)
                    checkGroup.stop()
                }, {
                    // The log keeps params and request along with the cause, while the failed
                    // future carries only a fixed message.
                    logger.error("Error while load group check attributes for user $params of $request", it)
                    promise.fail("Error while load group check attribute for user")
                })
        }
        return promise.future()
    }

    override fun checkUser(conn: SQLConnection, params: JsonArray, request: JsonObject): Future<AuthResult> {
        val promise = Promise.promise<AuthResult>()
        val checkUserTime = metrics.checkUser().time()
        conn.rxQueryWithParams(USR_CHECK, params)
            .subscribe({
                checkProfileFuture(it.results, request, promise)
                checkUserTime.stop()
            }, {
                logger.error("Error while load user check attributes for user $params of $request", it)
                promise.fail("Error while load user check attributes for user")
            })

        return promise.future()
    }

    override fun checkCommon(conn: SQLConnection, params: JsonArray, request: JsonObject): Future<AuthResult> {
        val promise = Promise.promise<AuthResult>()
        val checkCommonTime = metrics.checkCommon().time()
        // Same flow as checkUser against radcommon; an empty result still reaches
        // checkProfileFuture as an empty list.
        conn.rxQueryWithParams(USR_COMMON, params)
            .subscribe({
                checkProfileFuture(it.results, request, promise)
                checkCommonTime.stop()
            }, {
                logger.error("Error while load user common attributes for user $params of $request", it)
                promise.fail("Error while load user common attributes for user")
            })
        return promise.future()
    }

    override fun appendGroup(conn: SQLConnection, params: JsonArray, accept: RadiusResponse, open: Boolean): Future<Unit> {
        val promise = Promise.promise<Unit>()
        val appendGroupTime = metrics.appendGroup().time()
        // Group reply rows are written into accept itself, so attributes build up on one packet
        // across appendGroup and appendUser calls.
        conn.rxQueryWithParams(GRP_REPLY, params)
            .subscribe({
                appendProfile(it.results, accept, open, promise)
                appendGroupTime.stop()
            }, {
                logger.error("Error while load group reply attributes for user $params", it)
                promise.fail("Error while load group reply attributes for user")
            })
        return promise.future()
    }

    override fun appendProfile(attrs: List<JsonArray>, response: RadiusResponse, open: Boolean, promise: Promise<Unit>) {
        attrs
            .filter { it.size() == 3 }
            .forEach {
                val name = it.getString(0)
                val op = it.getString(1)
                val value = it.getString(2)
                try {
                    // Rows with a null name or value are skipped; a null op goes on to
                    // AttributeFactory as is.
                    if (name != null && value != null) {
                        // When not open, replace the A prefix of Cisco-Account-Info with N
                        if (!open && name == "Cisco-Account-Info" && value.startsWith(CiscoAccountInfoPrefix.A.name)) {
                            // Example: when not open, "Aprepaid" becomes "Nprepaid"; a bare "A"
                            // has nothing after the prefix, so it is logged and dropped. This path
                            // skips the type check below.
                            if (value.length > 1) {
                                val nService = CiscoAccountInfoPrefix.N.name + value.substring(1)
                                response.addAttribute(AttributeFactory.newAttribute(name, nService, op))
                            } else {
                                logger.error("Invalid service value $it")
                            }
                        } else {
                            val ra = AttributeFactory.newAttribute(name, value, op)
                            logger.debug("DB attr $it; RadiusAttribute $ra")
                            // Only attributes with a type number below 3000 are added; others are
                            // built and logged but left off the packet.
                            if (ra.type < 3000) {
                                response.addAttribute(ra)
                            }
                        }
                    }
                } catch (una: UnknownAttributeException) {
                    // An unknown attribute name costs only that row; the loop goes on with the
                    // rest.
                    logger.error("Can't build RadiusAttribute for $it", una)
                }
            }

        // The promise completes once the loop ends, whatever happened to single rows, including
        // when attrs is empty.
        promise.complete()
    }

    override fun appendUser(conn: SQLConnection, params: JsonArray, accept: RadiusResponse, open: Boolean): Future<Unit> {
        val promise = Promise.promise<Unit>()
        val appendUserTime = metrics.appendUser().time()
        // Same flow as appendGroup, reading the user's own rows from radreply.
        conn.rxQueryWithParams(USR_REPLY, params)
            .subscribe({
                appendProfile(it.results, accept, open, promise)
                appendUserTime.stop()
            }, {
                logger.error("Error while load user attributes for user $params", it)
                promise.fail("Error while load user attributes for user")
            })
        return promise.future()
    }

}
