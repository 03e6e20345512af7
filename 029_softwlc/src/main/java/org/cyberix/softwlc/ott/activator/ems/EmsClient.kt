/*
 * Every call runs a form POST to the EMS inside the circuit breaker, which itself runs inside the
 * bulkhead. Both are built once per instance from the "ems" section, so all callers of one
 * EmsClient share their counts and permits. registerOttAp checks the HTTP status first, then
 * checks for a blank body, then checks the parsed XML code. Only a reply with code 0 gets the
 * IPsec activator group and the fwCheckCrt flag copied onto it. Config is read once in the
 * constructor, so changed settings need a new instance.
 */
package org.cyberix.softwlc.ott.activator.ems

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.typesafe.config.Config
import io.github.resilience4j.bulkhead.Bulkhead
import io.github.resilience4j.bulkhead.BulkheadConfig
import io.github.resilience4j.bulkhead.BulkheadFullException
import io.github.resilience4j.circuitbreaker.CallNotPermittedException
import io.github.resilience4j.circuitbreaker.CircuitBreaker
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig
import io.github.resilience4j.kotlin.bulkhead.executeSuspendFunction
import io.github.resilience4j.kotlin.circuitbreaker.executeSuspendFunction
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import java.time.Duration
import org.cyberix.softwlc.ott.activator.EmptyResponse
import org.cyberix.softwlc.ott.activator.IpSecActivatorGroup
import org.cyberix.softwlc.ott.activator.OttJsonResponse
import org.cyberix.softwlc.ott.activator.OttResponse
import org.cyberix.softwlc.ott.activator.RegisterApRequest
import org.cyberix.softwlc.ott.activator.RegisterApResponse
import org.slf4j.LoggerFactory

/**
 * Registers an OTT AP with the EMS northbound (POST /northbound/registerOttAp, form mac and type)
 * and turns its XML reply into the AP's answer. Calls pass a bulkhead (full: 429) and a circuit
 * breaker (open: 503); a ConnectException reaches the caller. Durations in the "ems" section are
 * milliseconds.
 */
class EmsClient(config: Config, private val httpClient: HttpClient) {
    companion object {
        private val logger = LoggerFactory.getLogger(EmsClient::class.java)
    }

    private val emsConfig = EmsConfig(config.getConfig("ems"))
    private val ipsecActConfig = IpSecActivatorGroup(config.getConfig("ipsec-activator"))
    private val fwCheckCrt = config.getBoolean("server.https.clients.fwCheckCrt")

    /**
     * Unknown XML elements in the EMS reply are skipped rather than failing the parse, and
     * KotlinModule lets Jackson fill Kotlin constructor parameters.
     */
    private val xmlMapper = XmlMapper().apply {
        registerModule(KotlinModule.Builder().build())
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }

    /**
     * The failure rate is judged only once minimumNumberOfCalls calls are recorded, and calls
     * slower than slowCallDurationThreshold count as slow. Settings not given here keep the
     * library defaults.
     */
    private val circuitBreaker = CircuitBreaker.of("ems", CircuitBreakerConfig.custom()
        .waitDurationInOpenState(Duration.ofMillis(emsConfig.waitDurationInOpenState))
        .permittedNumberOfCallsInHalfOpenState(emsConfig.permittedNumberOfCallsInHalfOpenState)
        .minimumNumberOfCalls(emsConfig.minimumNumberOfCalls)
        .slowCallDurationThreshold(Duration.ofMillis(emsConfig.slowCallDurationThreshold))
        .build())

    /**
     * A zero wait makes a call beyond semaphorePermits fail at once with BulkheadFullException,
     * which generateLink turns into TooManyRequests.
     */
    private val bulkhead = Bulkhead.of("ems", BulkheadConfig.custom()
        .maxConcurrentCalls(emsConfig.semaphorePermits)
        .maxWaitDuration(Duration.ZERO)
        .build())

    /**
     * Returns the EMS link with the IPsec activator settings, an OttJsonResponse with the EMS
     * error code and message, an EmptyResponse when the EMS can't be asked, or null for an empty
     * reply.
     */
    suspend fun generateLink(request: RegisterApRequest, emsType: String): OttResponse? = try {
        // The bulkhead is the outer layer, so a call it rejects never reaches the breaker and is
        // not recorded there.
        bulkhead.executeSuspendFunction {
            circuitBreaker.executeSuspendFunction { registerOttAp(request, emsType) }
        }
    } catch (e: CallNotPermittedException) {
        logger.warn("EMS circuit breaker is open: ${e.message}")
        EmptyResponse.NotAvailable
    } catch (e: BulkheadFullException) {
        logger.warn("Too many concurrent EMS calls: ${e.message}")
        EmptyResponse.TooManyRequests
    }

    private suspend fun registerOttAp(request: RegisterApRequest, emsType: String): OttResponse? {
        val url = "http://${emsConfig.host}:${emsConfig.port}/northbound/registerOttAp"
        logger.debug("Call $url for ${request.mac} ($emsType)")
        val response = httpClient.submitForm(url, Parameters.build {
            append("mac", request.mac.value)
            append("type", emsType)
        })
        // A non-200 status is returned as a value, not thrown, so the breaker counts the call as
        // successful.
        if (response.status != HttpStatusCode.OK) {
            logger.error("EMS answered ${response.status}")
            return EmptyResponse.NotAvailable
        }
        val body = response.bodyAsText()
        // A blank body yields null, which generateLink passes on unchanged.
        if (body.isBlank()) {
            return null
        }
        // Malformed XML makes readValue throw. The exception passes through the breaker, which
        // records a failure, and reaches the caller.
        val link = xmlMapper.readValue(body, RegisterApResponse::class.java)
        if (link.code != 0) {
            logger.warn("EMS refused ${request.mac}: ${link.code} ${link.msg}")
            return object : OttJsonResponse(link.code, link.msg) {}
        }
        // These fields come from local config, not from the EMS reply, and are set only on
        // accepted links.
        link.ipsecActivator = ipsecActConfig
        link.fwCheckCrt = fwCheckCrt
        return link
    }
}
