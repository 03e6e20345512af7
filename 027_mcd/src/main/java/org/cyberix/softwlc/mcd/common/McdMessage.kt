package org.cyberix.softwlc.mcd.common

import java.time.OffsetDateTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.cyberix.softwlc.mcd.utils.OffsetDateTimeSerializer

/** Сообщение, сконструированное из сообщения Radius от точки доступа */
@Serializable
data class McdMessage(
    /**
     * IP адрес точки доступа
     */
    val nas: String = "",

    /**
     * Имя VRF
     */
    val vrf: String = "",

    /**
     * Идентификатор сессии
     */
    val session: String = "",

    /**
     * Код статус RADIUS (Access-Accept == 2, Access-Reject == 3)
     */
    val authStatus: Int = 0,

    /**
     * Тип пакета RADIUS (Start == 1, Stop == 2)
     */
    val acctStatus: Int? = null,

    /**
     * Версия подписчика
     */
    val subscriberVersion: Int = 0,

    /**
     * Таймаут сессии
     */
    val sessionTimeout: Long = 0,

    /**
     * Таймаут бездействия
     */
    val idleTimeout: Long = 0,

    /**
     * Время установки сессии в секундах
     */
    val acctSessionTime: Long = 0,

    /**
     * Имя пользователя
     */
    val name: String = "",

    /**
     * Имя домена
     */
    val domain: String = "",

    /**
     * Mac адрес в формате (xx:xx:xx:xx:xx:xx)
     */
    val mac: String = "",

    /**
     * Идентификатор вызываемой станции (Called-Station-Id)
     */
    val calledStationId: String = "",

    /**
     * Идентификатор сконфигурированной сети на точке доступа с которой идёт подключение
     */
    val acctSsid: String = "",

    /**
     * Идентификатор интерфейса на точке доступа с которого идёт подключение
     */
    val nasPortId: String = "",

    /**
     * Тип порта NAS
     */
    val nasPortType: String = "",

    /**
     * Домен точки доступа
     */
    val apDomain: String = "",

    /**
     * IP адрес пользователя
     */
    val framedIpAddress: String = "",

    /**
     * Фреймированный протокол
     */
    val framedProtocol: String = "",

    /**
     * Скорость соединения в битах в секунду (BPS), строка в формате: "dir:value"
     * Значение direction:"rx" для трафика в точку доступа и "tx" из точки доступа
     */
    val connectInfoStart: String = "",

    /**
     * Скорость соединения в битах в секунду (BPS), строка в формате: "dir:value"
     * Значение direction:"rx" для трафика в точку доступа и "tx" из точки доступа
     */
    val connectInfoStop: String = "",

    /**
     * Счётчики радиуса, длительность, ошибки, байты, пакеты
     */
    val counters: McdCounters? = null,

    /** Какой IE содержит Advertising, или null */
    val advertising: Int? = null,

    /** Дата и время запуска сессии */
    val startDate: @Serializable(OffsetDateTimeSerializer::class) OffsetDateTime? = null,

    /** Дата и время останов сессии */
    val stopDate: @Serializable(OffsetDateTimeSerializer::class) OffsetDateTime? = null,
) {

    /** Представление сообщения в формате JSON */
    fun toJson() = Json.encodeToString(serializer(), this)

    /** Представление сообщения в формате строки */
    override fun toString() = buildString {
        // This replaces the generated data-class toString, so it must be updated by hand whenever
        // a constructor property is added, removed or renamed. Fields follow constructor order.
        append("McdMessage(")
        // String fields are wrapped in single quotes, so an empty value shows as '' and stays
        // visible in logs. Quotes inside a value are not escaped.
        append("nas='").append(nas).append("', ")
        append("vrf='").append(vrf).append("', ")
        append("session='").append(session).append("', ")
        append("authStatus=").append(authStatus).append(", ")
        // Nullable numbers are appended unquoted, and a missing value prints as the word null,
        // e.g. acctStatus=null for an authorization-only message.
        append("acctStatus=").append(acctStatus).append(", ")
        append("subscriberVersion=").append(subscriberVersion).append(", ")
        append("sessionTimeout=").append(sessionTimeout).append(", ")
        append("idleTimeout=").append(idleTimeout).append(", ")
        append("acctSessionTime=").append(acctSessionTime).append(", ")
        append("name='").append(name).append("', ")
        append("domain='").append(domain).append("', ")
        append("mac='").append(mac).append("', ")
        append("calledStationId='").append(calledStationId).append("', ")
        append("acctSsid='").append(acctSsid).append("', ")
        append("nasPortId='").append(nasPortId).append("', ")
        append("nasPortType='").append(nasPortType).append("', ")
        append("apDomain='").append(apDomain).append("', ")
        append("framedIpAddress='").append(framedIpAddress).append("', ")
        append("framedProtocol='").append(framedProtocol).append("', ")
        append("connectInfoStart='").append(connectInfoStart).append("', ")
        append("connectInfoStop='").append(connectInfoStop).append("', ")
        // The nested counters are rendered by their own toString, or as null when absent.
        append("counters=").append(counters).append(", ")
        append("advertising=").append(advertising).append(", ")
        // Dates use OffsetDateTime.toString, ISO-8601 with offset, such as 2020-01-01T10:00+03:00.
        // This may differ from the text OffsetDateTimeSerializer writes into the JSON from toJson.
        append("startDate=").append(startDate).append(", ")
        // The last field has no trailing ", " separator, so any field added after it must add the
        // separator to this line.
        append("stopDate=").append(stopDate)
        append(")")
    }
}
