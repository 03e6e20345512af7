/*
 * Holds two timer settings, built either from arguments with JSON names or from a Typesafe Config
 * section.
 */
package org.cyberix.softwlc.ott.activator

import com.fasterxml.jackson.annotation.JsonProperty
import com.typesafe.config.Config

class IpSecActivatorGroup(
        @JsonProperty("wait-timer")
        val waitTimer: Int? = 180,
        @JsonProperty("update-time")
        val updateTime: Int? = 300
) {
    /**
     * Config.getInt throws when a key is missing, so this path never falls back to the 180 and 300
     * defaults.
     */
    constructor(config: Config): this (
        config.getInt("wait-timer"),
        config.getInt("update-time")
    )

    override fun toString(): String {
        return "IpSecActivatorGroup(waitTimer=$waitTimer, updateTime=$updateTime)"
    }
}
