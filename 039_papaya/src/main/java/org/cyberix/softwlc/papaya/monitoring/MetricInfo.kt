/*
 * Defines each metric's exported name and help text.
 */
package org.cyberix.softwlc.papaya.monitoring

/**
 * CounterMetrics uses the constant's name as the meter name and the description as the meter
 * description. Renaming a constant therefore renames the exported metric, and the snake_case
 * spelling is what appears in the registry.
 */
enum class MetricInfo(val description: String) {
    papaya_authentication_request("Papaya incoming authentication request counter"),
    papaya_authentication_request_processing_status("Papaya authentication request processing status counter"),
    papaya_authentication_status("Papaya authentication status counter"),
    papaya_discovery_request("Papaya to Discovery service request counter"),
    papaya_discovery_response("Discovery service response counter by HTTP status code"),
    papaya_configuration_request("Papaya to Configuration service request counter"),
    papaya_configuration_response("Configuration service response counter by HTTP status code"),
    /**
     * The description states that this counter totals PUSH and OTP requests, so it and
     * papaya_idgw_otp_request are meant to overlap rather than partition.
     */
    papaya_idgw_request("Papaya to IDGW service authentication request counter. Total: PUSH and OTP"),
    papaya_idgw_response("IDGW service authentication response counter by HTTP status code"),
    papaya_idgw_otp_request("Papaya to IDGW service OTP authentication request counter"),
    papaya_idgw_otp_response("IDGW service OTP authentication response counter by HTTP status code");
}
