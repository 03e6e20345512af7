/*
 * Declares the checks on a MAC record used in RADIUS MAC authentication, and each check returns a
 * Future. Because it extends GenerateResponsePackets, an implementation can build reject packets
 * to answer the RADIUS message when a check fails.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth

import io.vertx.core.Future
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.eventbus.Message
import java.time.ZonedDateTime
import net.jradius.packet.RadiusPacket

/**
 * Интерфейс для валидации данных в Mac
 */
interface MacAuthValidation : GenerateResponsePackets {
    fun checkUserName(message: Message<RadiusPacket>, maco: JsonObject): Future<String>
    fun checkExpires(message: Message<RadiusPacket>, maco: JsonObject): Future<String>
    fun checkOpenTimeout(message: Message<RadiusPacket>, expires: String, maco: JsonObject,
                         now: ZonedDateTime, authMacOpenTimeout : Long): Future<Long>
    fun checkLastActivity(mac: JsonObject): Future<ZonedDateTime>
}
