/*
 * Answers mac-authentication requests that arrive on the event bus. start opens the MAC store's
 * Mongo client, the shared radius JDBC client and the open timeout, then registers process.
 * process turns the packet into JSON, looks up the MAC and runs the validator's checks in order;
 * for a valid entry it calls accept, which runs the SQL checks and builds the Accept on one pooled
 * connection. Each successful answer is sent as the reply, and then the entry's last_activity is
 * updated.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth

import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.core.eventbus.Message
import io.vertx.reactivex.ext.jdbc.JDBCClient
import io.vertx.reactivex.ext.mongo.MongoClient
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import net.jradius.dictionary.Attr_UserName
import net.jradius.packet.AccessChallenge
import net.jradius.packet.RadiusPacket
import org.apache.logging.log4j.LogManager
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.vertx.metrics.MacAuthMetrics
import org.cyberix.softwlc.pcrf.vertx.radius.AuthResult
import org.cyberix.softwlc.pcrf.vertx.radius.VertxRadiusC
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils

/**
 * mac.auth.verticle: a mac-auth Access-Request (the device's Calling-Station-Id, else its User-Name,
 * in its Cyberix-Domain) is answered from the MAC entry of that domain: no entry → Access-Reject;
 * an expired entry → Access-Challenge (the device logs in again without password); a valid one →
 * the radcommon/radcheck/group checks of its user, then Access-Accept with User-Name = the entry's
 * user and its reply and group reply attributes, open while the device was active within
 * open_timeout seconds (auth.mac.open.timeout.s by default). The entry's last activity is stamped.
 */
class MacAuthVerticle(
    private val validator: MacAuthValidation,
    private val radInteraction: MacAuthRadInteraction,
    private val metrics: MacAuthMetrics
) : AbstractVerticle() {
    private val logger = LogManager.getLogger(MacAuthVerticle::class.java)
    private lateinit var macs: MongoClient
    private lateinit var radiusClient: JDBCClient
    private var openTimeoutS = PcrfConst.AUTH_MAC_OPEN_TIMEOUT_S_DEFAULT

    override fun start(startPromise: Promise<Void>) {
        macs = MacStore.client(vertx, config())
        // Uses the config's radius section, else the built-in defaults, under the shared pool name
        // radius.
        radiusClient = MySqlClientFactoryVersion2.createShared(vertx, config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT), "radius")
        openTimeoutS = config().getLong(PcrfConst.AUTH_MAC_OPEN_TIMEOUT_S, PcrfConst.AUTH_MAC_OPEN_TIMEOUT_S_DEFAULT)
        // startPromise completes only after the consumer registration has completed, so a failed
        // registration fails the deployment.
        vertx.eventBus().consumer<RadiusPacket>(PcrfConst.MAC_AUTH_VERTICLE, ::process).rxCompletionHandler().subscribe({
            logger.error("Started. Version: ${javaClass.`package`.implementationVersion}")
            startPromise.complete()
        }, { startPromise.fail(it) })
    }

    private fun reply(message: Message<RadiusPacket>, packet: RadiusPacket) = message.reply(packet, VertxRadiusC.RADIUS_DELIV)

    private fun process(message: Message<RadiusPacket>) {
        val request = message.body()
        val json = PcrfJsonTools.parsePacketToJson(request, logger)
        // Calling-Station-Id is preferred over User-Name. A null from dbFormatMac, like a missing
        // domain, ends in a Reject.
        val mac = MacUtils.dbFormatMac(json.getString(JsonMsgLabel.callingstationid.name) ?: json.getString(JsonMsgLabel.user_name.name))
        val domain = json.getString(JsonMsgLabel.user_domain.name)
        if (mac == null || domain == null) {
            reply(message, validator.createRejectPacket(request))
            return
        }
        val find = metrics.findMac().time()
        MacStore.find(macs, mac, domain).subscribe({ maco ->
            find.stop()
            val now = ZonedDateTime.now()
            // Each check runs only after the previous one has succeeded, and a failure skips the
            // rest. The answer is open when the last activity plus openTimeout is after now: a
            // last activity at 10:00 with openTimeout 600 stays open until 10:10, and no last
            // activity means closed. Failed checks other than the expiry end in onFailure, which
            // only logs them at debug level.
            validator.checkUserName(message, maco).compose { user ->
                validator.checkExpires(message, maco).compose { expires ->
                    validator.checkOpenTimeout(message, expires, maco, now, openTimeoutS).compose({ openTimeout ->
                        validator.checkLastActivity(maco).compose { last ->
                            accept(request, json, user, domain, last != null && last.plusSeconds(openTimeout).isAfter(now))
                        }.recover {
                            // Any failure of checkLastActivity or accept becomes a Reject, so the
                            // request still gets an answer.
                            logger.error("Error while accept MAC $mac@$domain", it)
                            Future.succeededFuture<RadiusPacket>(validator.createRejectPacket(request))
                        }
                    }, {
                        // expired: the device logs in again without password
                        if (it.message == "Mac entry has expired now") Future.succeededFuture(AccessChallenge().apply { identifier = request.identifier })
                        else Future.failedFuture(it)
                    })
                }
            }.onSuccess { answer ->
                reply(message, answer)
                // The stamp follows every successful answer, including a Challenge and a Reject
                // from recover, and is written as an ISO offset date-time.
                val last = OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                // The update uses the same case-insensitive MAC filter as the lookup; if it fails,
                // the failure is only logged.
                macs.rxUpdateCollection(MacStore.COLLECTION, MacStore.byMac(mac, domain),
                    JsonObject().put("\$set", JsonObject().put(JsonMsgLabel.last_activity.name, last))).subscribe({}, { logger.error("last_activity of $mac", it) })
            }.onFailure { logger.debug("MAC {}@{} not accepted: {}", mac, domain, it.message) }
        }, {
            // A lookup error and, below, a missing entry both answer with a Reject.
            logger.error("Error while find MAC $mac@$domain", it)
            reply(message, validator.createRejectPacket(request))
        }, {
            find.stop()
            reply(message, validator.createRejectPacket(request))
        })
    }

    /** The checks of the user, then the Accept with its attributes; a failed check is a Reject. */
    private fun accept(request: RadiusPacket, json: JsonObject, user: String, domain: String, open: Boolean): Future<RadiusPacket> {
        val params = JsonArray().add(user).add(domain)
        // Works on a copy, so the parsed request stays unchanged, and the checks see the entry's
        // user as User-Name instead of the MAC.
        val check = json.copy().put(JsonMsgLabel.user_name.name, user)
        val connection = Promise.promise<io.vertx.reactivex.ext.sql.SQLConnection>()
        // The Promise turns the Single connection into a Future for the compose chain.
        radiusClient.rxGetConnection().subscribe(connection::complete, connection::fail)
        // The common, user and group checks run in this order on one connection, each only while
        // the result is contin, and the first other result gives a Reject. onComplete closes the
        // connection on success and on failure; if no connection is obtained, the chain fails
        // before any connection is open.
        return connection.future().compose { conn ->
            radInteraction.checkCommon(conn, params, check)
                .compose { r -> if (r == AuthResult.contin) radInteraction.checkUser(conn, params, check) else Future.succeededFuture(r) }
                .compose { r -> if (r == AuthResult.contin) radInteraction.checkGroup(conn, params, check) else Future.succeededFuture(r) }
                .compose { r ->
                    if (r != AuthResult.contin) return@compose Future.succeededFuture<RadiusPacket>(validator.createRejectPacket(request))
                    val accept = validator.createAcceptPacket(request)
                    accept.addAttribute(Attr_UserName(user))
                    // User attributes are appended before group attributes, to the same packet and
                    // with the same open flag.
                    radInteraction.appendUser(conn, params, accept, open)
                        .compose { radInteraction.appendGroup(conn, params, accept, open) }
                        .map { accept }
                }
                .onComplete { conn.close() }
        }
    }
}
