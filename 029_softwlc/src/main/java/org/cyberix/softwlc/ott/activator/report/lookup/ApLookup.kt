/*
 * Log4j2 lookup plugin under the 'properties' prefix. Config expressions with that prefix read the
 * shared static map filled by putProperty. A repeated key replaces the old value, and an absent
 * key yields null.
 */
package org.cyberix.softwlc.ott.activator.report.lookup

import java.util.HashMap

import kotlin.jvm.JvmStatic

import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.config.plugins.Plugin
import org.apache.logging.log4j.core.lookup.AbstractLookup

@Plugin(name = "properties", category = "Lookup")
class ApLookup : AbstractLookup() {
    companion object {
        @JvmStatic
        val propertiesMap: MutableMap<String, String> = HashMap()

        @JvmStatic
        fun putProperty(key : String, value : String) {
            propertiesMap[key] = value
        }

        @JvmStatic
        fun getProperty(key: String) = propertiesMap[key]
    }

    override fun lookup(event: LogEvent?, key: String?) = propertiesMap[key]

}
