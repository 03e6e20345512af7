/*
 * Carries one user session as a flat, JSON-serializable Kafka message. A message is built either
 * by decoding JSON or by the secondary constructor, which copies a session's key and cached value
 * into the fields. toJson serializes the result, and toString gives a readable dump. The type
 * holds no shared state, and its calls need no particular order.
 */
package org.cyberix.softwlc.pcrf.kafka

import java.time.LocalDateTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.cyberix.softwlc.pcrf.common.serializers.OffsetDateTimeSerializer
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue

/**
 * Every property except counters has a default, so JSON that lacks those fields still decodes, but
 * counters must always be present. The secondary constructor never sets acctSsid through
 * connectInfoStop, so they keep their empty defaults there.
 */
@Serializable
data class McdMessage(
    /**
     * dpa->brsIp
     */
    val nas: String = "",

    /**
     * dpa->vrfName
     */
    val vrf: String = "",

    /**
     * dpa->sessionId
     */
    val session: String = "",

    /**
     * dpa->authStatus
     */
    val authStatus: Int = 0,

    /**
     * dpa->acctStatus
     */
    val acctStatus: Int = 0,

    /**
     * dpa->dynamicAttributes
     */
    val subscriberVersion: Int = 0,

    /**
     * dpa->sessionTimeout
     */
    val sessionTimeout: Long = 0,

    /**
     * dpa->idleTimeout
     */
    val idleTimeout: Long = 0,

    /**
     * dpa->acctSessionTime
     */
    val acctSessionTime: Long = 0,

    /**
     * dpa->Name
     */
    val name: String = "",

    /**
     * dpa->Domain
     */
    val domain: String = "",

    /**
     * dpa->mac
     */
    val mac: String = "",

    /**
     * dpa->calledStationId
     */
    val calledStationId: String = "",

    /**
     * dpa->acctSsid
     */
    val acctSsid: String = "",

    /**
     * dpa->nasPortId
     */
    val nasPortId: String = "",

    /**
     * dpa->nasPortType
     */
    val nasPortType: String = "",

    /**
     * dpa->apDomain
     */
    val apDomain: String = "",

    /**
     * dpa->framedIpAddress
     */
    val framedIpAddress: String = "",

    /**
     * dpa->framedProtocol
     */
    val framedProtocol: String = "",

    /**
     * dpa->connectInfoStart
     */
    val connectInfoStart: String = "",

    /**
     * dpa->connectInfoStop
     */
    val connectInfoStop: String = "",

    /**
     * dpa->advertising
     */
    val advertising: Int? = null,

    /**
     * dpa->startDate
     */
    @Serializable(with = OffsetDateTimeSerializer::class)
    val startDate: LocalDateTime? = null,

    /**
     * dpa->stopDate
     */
    @Serializable(with = OffsetDateTimeSerializer::class)
    val stopDate: LocalDateTime? = null,

    /**
     * dpa->apSessionBytes + dpa->l2interfaceSession.values
     */
    val counters: McdCounters,
) {
    /**
     * Each nullable value field falls back to 0 or an empty string, so a null authStatus becomes
     * 0. Advertising also becomes 0 and is never null, while startDate and stopDate are passed
     * through unchanged and may stay null. The counters array puts apSessionBytes first, followed
     * by the values of l2interfaceSession in their iteration order.
     */
    constructor(key: SessionKey, value: UserSessionValue) : this(
        nas = key.brasIp,
        vrf = key.vrf,
        session = key.sessionId,
        authStatus = value.authStatus ?: 0,
        acctStatus = value.acctStatus ?: 0,
        subscriberVersion = value.subscriberVersion ?: 0,
        sessionTimeout = value.sessionTimeout ?: 0,
        idleTimeout = value.idleTimeout ?: 0,
        acctSessionTime = value.acctSessionTime ?: 0,
        name = value.name ?: "",
        domain = value.domain ?: "",
        mac = value.mac ?: "",
        calledStationId = value.calledStationId ?: "",
        advertising = value.advertising ?: 0,
        startDate = value.startDate,
        stopDate = value.stopDate,
        counters = McdCounters(arrayOf(value.apSessionBytes) + value.l2interfaceSession.values)
    )

    /**
     * Uses the default Json instance, which leaves out properties equal to their defaults. A
     * message with an empty acctSsid and a null stopDate therefore emits neither key, while
     * counters has no default and is always written.
     */
    fun toJson(): String = Json.encodeToString(serializer(), this)

    /**
     * Lists every property in declaration order, wraps string values in single quotes, and prints
     * numbers, nulls, dates and counters through their own string forms.
     */
    override fun toString(): String =
        "McdMessage(nas='$nas', vrf='$vrf', session='$session', authStatus=$authStatus, " +
            "acctStatus=$acctStatus, subscriberVersion=$subscriberVersion, sessionTimeout=$sessionTimeout, " +
            "idleTimeout=$idleTimeout, acctSessionTime=$acctSessionTime, name='$name', domain='$domain', " +
            "mac='$mac', calledStationId='$calledStationId', acctSsid='$acctSsid', nasPortId='$nasPortId', " +
            "nasPortType='$nasPortType', apDomain='$apDomain', framedIpAddress='$framedIpAddress', " +
            "framedProtocol='$framedProtocol', connectInfoStart='$connectInfoStart', " +
            "connectInfoStop='$connectInfoStop', advertising=$advertising, startDate=$startDate, " +
            "stopDate=$stopDate, counters=$counters)"
}
