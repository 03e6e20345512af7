/*
 * Counts inbound authentication requests and outbound calls to the discovery, configuration and
 * IDGW services with Micrometer counters. The five untagged request counters are built once in
 * init and kept in fields. Status and response counters carry a tag, so they are built and
 * registered on every call; Micrometer returns the existing meter when the name and tags match.
 * Meter names and descriptions come from MetricInfo, and tag keys come from MetricTag. A caller
 * such as OpenIdConfigurationService increments a request counter before an outbound call and a
 * response counter after it.
 */
package org.cyberix.softwlc.papaya.monitoring

import io.micrometer.core.instrument.Counter
import io.micrometer.core.instrument.MeterRegistry
import org.springframework.stereotype.Component

@Component
class CounterMetrics(private val meterRegistry: MeterRegistry) {
    private val authenticationRequests: Counter
    private val discoveryRequests: Counter
    private val configurationRequests: Counter
    private val idgwRequests: Counter
    private val idgwOtpRequests: Counter

    /**
     * Registering here puts all five request counters in the registry at zero before the first
     * increment, so they are exported even when never hit.
     */
    init {
        authenticationRequests = Counter.builder(MetricInfo.papaya_authentication_request.name)
            .description(MetricInfo.papaya_authentication_request.description)
            .register(meterRegistry)
        discoveryRequests = Counter.builder(MetricInfo.papaya_discovery_request.name)
            .description(MetricInfo.papaya_discovery_request.description)
            .register(meterRegistry)
        configurationRequests = Counter.builder(MetricInfo.papaya_configuration_request.name)
            .description(MetricInfo.papaya_configuration_request.description)
            .register(meterRegistry)
        idgwRequests = Counter.builder(MetricInfo.papaya_idgw_request.name)
            .description(MetricInfo.papaya_idgw_request.description)
            .register(meterRegistry)
        idgwOtpRequests = Counter.builder(MetricInfo.papaya_idgw_otp_request.name)
            .description(MetricInfo.papaya_idgw_otp_request.description)
            .register(meterRegistry)
    }

    fun incrementAuthenticationRequests() {
        authenticationRequests.increment()
    }

    /**
     * Each distinct processingStatus string becomes its own series under one metric name; for
     * example, passing ProcessingStatus.success.name and ProcessingStatus.failed.name yields two
     * series.
     */
    fun incrementProcessingStatuses(processingStatus: String) {
        Counter.builder(MetricInfo.papaya_authentication_request_processing_status.name)
            .description(MetricInfo.papaya_authentication_request_processing_status.description)
            .tag(MetricTag.status.name, processingStatus)
            .register(meterRegistry)
            .increment()
    }

    /**
     * This uses the same status tag key as the processing-status metric, but a different metric
     * name, so the two series never mix.
     */
    fun incrementAuthenticationStatuses(authenticationStatus: String) {
        Counter.builder(MetricInfo.papaya_authentication_status.name)
            .description(MetricInfo.papaya_authentication_status.description)
            .tag(MetricTag.status.name, authenticationStatus)
            .register(meterRegistry)
            .increment()
    }

    fun incrementDiscoveryRequests() {
        discoveryRequests.increment()
    }

    /**
     * httpCode is a string such as "200" or "404", and each distinct code seen adds one tagged
     * series.
     */
    fun incrementDiscoveryResponses(httpCode: String) {
        Counter.builder(MetricInfo.papaya_discovery_response.name)
            .description(MetricInfo.papaya_discovery_response.description)
            .tag(MetricTag.http_code.name, httpCode)
            .register(meterRegistry)
            .increment()
    }

    fun incrementConfigurationRequests() {
        configurationRequests.increment()
    }

    fun incrementConfigurationResponses(httpCode: String) {
        Counter.builder(MetricInfo.papaya_configuration_response.name)
            .description(MetricInfo.papaya_configuration_response.description)
            .tag(MetricTag.http_code.name, httpCode)
            .register(meterRegistry)
            .increment()
    }

    /**
     * Per its MetricInfo description, this total covers both PUSH and OTP requests, while
     * incrementIDGWOtpRequests counts OTP requests alone.
     */
    fun incrementIDGWRequests() {
        idgwRequests.increment()
    }

    fun incrementIDGWResponses(httpCode: String) {
        Counter.builder(MetricInfo.papaya_idgw_response.name)
            .description(MetricInfo.papaya_idgw_response.description)
            .tag(MetricTag.http_code.name, httpCode)
            .register(meterRegistry)
            .increment()
    }

    fun incrementIDGWOtpRequests() {
        idgwOtpRequests.increment()
    }

    /**
     * OTP responses are tagged the same way as IDGW responses but recorded under a separate metric
     * name.
     */
    fun incrementIDGWOTPResponses(httpCode: String) {
        Counter.builder(MetricInfo.papaya_idgw_otp_response.name)
            .description(MetricInfo.papaya_idgw_otp_response.description)
            .tag(MetricTag.http_code.name, httpCode)
            .register(meterRegistry)
            .increment()
    }
}
