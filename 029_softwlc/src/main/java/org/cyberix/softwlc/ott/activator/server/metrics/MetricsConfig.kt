/*
 * Holds the metrics server port, read from the key port.
 */
package org.cyberix.softwlc.ott.activator.server.metrics

import com.typesafe.config.Config

class MetricsConfig(
    val port: Int
) {
    constructor(conf: Config) : this(
        port = conf.getInt("port")
    )
}
