/*
 * Validates the fields of a MAC authorization record for a RADIUS request, and each check returns
 * a Vert.x Future built from a Promise. When a field is missing or malformed, the user name and
 * expires checks, and a bad date in checkOpenTimeout, first answer the RADIUS message with a
 * reject packet and then fail. The expires string, such as the one checkExpires yields, is the
 * input that checkOpenTimeout parses against the given now. checkLastActivity takes no message and
 * never replies.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth

import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonObject
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import io.vertx.reactivex.core.eventbus.Message
import java.time.ZonedDateTime
import net.jradius.packet.RadiusPacket
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.vertx.radius.VertxRadiusC
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.trylib.Try

/**
 * Implementacja validacji Radius MacAuth
 * Если проверка проходит, возвращается [Future] с проверенным значением
 * Иначе в [Future] передается Exception с оиписанием. При возникновении ошибок,
 * на сообщения отвечается с ошибкой доступа.
 */
class MacAuthValidateImpl : MacAuthValidation {

    val logger : Logger = LogManager.getLogger(MacAuthValidateImpl::class.java)
    /**
     * Проверка на наличие [JsonMsgLabel.user_name]
     */
    override fun checkUserName(message: Message<RadiusPacket>, maco: JsonObject) : Future<String> {
        return Promise.promise<String>().apply {
            val userName = maco.getString(JsonMsgLabel.user_name.name)
            // An empty user name takes the same reject path as an absent one.
            userName?.takeIf { it.isNotEmpty() }?.let { complete(it) } ?: run {
                logger.error("User name not found by query {}: {}", maco)
                // The reject is sent before the promise fails, so the RADIUS sender gets an answer
                // even if the caller ignores the failed future.
                message.reply(createRejectPacket(message.body()), VertxRadiusC.RADIUS_DELIV)
                fail("User name not found")
            }
        }.future()
    }

    /**
     * Проверка на наличие [JsonMsgLabel.expires]
     */
    override fun checkExpires(message: Message<RadiusPacket>, maco: JsonObject) : Future<String> {
        return Promise.promise<String>().apply {
            val expires = maco.getString(JsonMsgLabel.expires.name)
            // Only a null value rejects here. An empty string passes this check and would instead
            // fail the date parse in checkOpenTimeout.
            expires?.let { complete(expires) } ?: run {
                logger.error("Expire date not found", maco)
                message.reply(createRejectPacket(message.body()), VertxRadiusC.RADIUS_DELIV)
               fail("expires is null")
            }
        }.future()
    }

    /**
     * Чтение [JsonMsgLabel.open_timeout] и проверка срока действия записи
     */
    override fun checkOpenTimeout(message: Message<RadiusPacket>, expires: String, maco: JsonObject,
                                  now: ZonedDateTime, authMacOpenTimeout : Long) : Future<Long> {
        return Promise.promise<Long>().apply {

            // A record without open_timeout uses authMacOpenTimeout, so it completes with 300 when
            // that argument is 300.
            val openTimeout = maco.getLong(JsonMsgLabel.open_timeout.name, authMacOpenTimeout)

            Try {
                ZonedDateTime.parse(expires)
            }.fold(
                fail = {
                    logger.error("Illegal expire date: {}", it, maco)
                    message.reply(createRejectPacket(message.body()), VertxRadiusC.RADIUS_DELIV)
                    fail("Exception while parse")
                },
                funNext = {
                    if (it.isBefore(now)) {
                        logger.debug("MAC entry has expired now {}: {}", now, maco)
                        fail("Mac entry has expired now")
                    } else {
                        complete(openTimeout)
                    }
                }
            )
        }.future()
    }

    /**
     * Проверка на наличие [JsonMsgLabel.last_activity]
     */
    override fun checkLastActivity(mac: JsonObject) : Future<ZonedDateTime>  {
        return Promise.promise<ZonedDateTime>().apply {
            val activities = mac.getString(JsonMsgLabel.last_activity.name)
            if (activities == null) {
                logger.error("Last activity date not found by query {}: {}", mac)
                // A missing last_activity completes with null instead of failing, so callers must
                // check the value for null.
                complete(null)
            }
            else {
                Try {
                    ZonedDateTime.parse(activities)
                }.fold (
                    funNext = { complete(it) },
                    fail = {
                        logger.error("Illegal last_activity date: {}", it, mac)
                        fail("Illegal last_activity date:")
                    }
                )
            }
        }.future()
    }
}
