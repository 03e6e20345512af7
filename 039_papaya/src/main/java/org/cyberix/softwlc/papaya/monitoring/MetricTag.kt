package org.cyberix.softwlc.papaya.monitoring

enum class MetricTag {
    // Value : Papaya
    application,

    // Values: HTTP status codes
    http_code,

    /**
     * Values: processing or authentication status strings, e.g. ProcessingStatus names.
     */
    status,


}
