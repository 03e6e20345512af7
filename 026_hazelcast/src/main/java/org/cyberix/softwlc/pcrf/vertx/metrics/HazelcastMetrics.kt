/*
 * Attaches Micrometer cache metrics to each Hazelcast map that has an entry in the configuration
 * of a Hazelcast instance running in this JVM.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import com.hazelcast.core.Hazelcast
import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.binder.MeterBinder
import io.micrometer.core.instrument.binder.cache.HazelcastCacheMetrics

/**
 * Hazelcast metrics
 */
class HazelcastMetrics : MeterBinder {
    /**
     * Takes the first running instance when the object is built. If none is running, next() throws
     * NoSuchElementException, so an instance must be started before this class is created.
     */
    private val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()

    override fun bindTo(meterRegistry: MeterRegistry) {
        // Only names listed in mapConfigs are monitored, and getMap returns the map under that
        // name.
        hazelcast.config.mapConfigs.forEach { (id: String, _) ->
            val map = hazelcast.getMap<Any, Any>(id)
            HazelcastCacheMetrics.monitor(meterRegistry, map)
        }
    }

    companion object {
        private val pattern = "[^a-zA-Z0-9_]+".toRegex()
        private fun nameFilter(value: String) = value.replace(pattern, "_")
    }
}
