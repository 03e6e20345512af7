/*
 * Holds a remote host, port and several numeric limits and timings, either passed directly or read
 * from one Config section.
 */
package org.cyberix.softwlc.ott.activator.ems

import com.typesafe.config.Config

class EmsConfig(
    val host: String,
    val port: Int,
    val waitDurationInOpenState: Long,
    val permittedNumberOfCallsInHalfOpenState: Int,
    val minimumNumberOfCalls: Int,
    val slowCallDurationThreshold: Long,
    val semaphorePermits: Int
) {
    /**
     * Each key must sit at the top of the given section, and getString, getInt and getLong throw
     * ConfigException when a key is missing or mistyped.
     */
    constructor(conf: Config) : this(
        conf.getString("host"),
        conf.getInt("port"),
        conf.getLong("waitDurationInOpenState"),
        conf.getInt("permittedNumberOfCallsInHalfOpenState"),
        conf.getInt("minimumNumberOfCalls"),
        conf.getLong("slowCallDurationThreshold"),
        conf.getInt("semaphorePermits")
    )
}
