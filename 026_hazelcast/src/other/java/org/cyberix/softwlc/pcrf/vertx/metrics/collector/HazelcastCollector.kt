/*
 * Exposes Hazelcast map statistics to Prometheus as a custom collector. On each scrape, collect
 * walks every configured map name. For each map it adds operation counts and element size from the
 * map's local stats, miss and store counts from a Dropwizard registry, and per-MBean byte sizes
 * from JMX. The resulting families are merged by name before being returned, so one name carries
 * samples for all maps.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics.collector

import com.codahale.metrics.Counter
import com.hazelcast.core.Hazelcast
import com.hazelcast.core.HazelcastInstance
import com.hazelcast.core.IMap
import com.hazelcast.monitor.LocalMapStats
import io.prometheus.client.Collector
import io.prometheus.client.CounterMetricFamily
import io.prometheus.client.GaugeMetricFamily
import java.lang.management.ManagementFactory
import javax.management.ObjectName
import org.cyberix.softwlc.hazelcast.metrics.MapLoaderMetrics

/**
 * Prometheus hazelcast metrics collector
 */
class HazelcastCollector: Collector() {

    /**
     * Bound once at construction to whichever running instance the iterator yields first; with no
     * running instance, next() throws NoSuchElementException.
     */
    private val hazelcast: HazelcastInstance = Hazelcast.getAllHazelcastInstances().iterator().next()

    //regex of characters wrong for metric name
    companion object {
        private val pattern = "[^a-zA-Z0-9_]+".toRegex()
        // Replaces each run of characters outside letters, digits and underscore with one
        // underscore, e.g. "pcrf.sessions-v2" becomes "pcrf_sessions_v2".
        private fun nameFilter(value: String) = pattern.replace(value, "_")
    }

    override fun collect(): List<Collector.MetricFamilySamples> {
        val metricFamilySamples = ArrayList<Collector.MetricFamilySamples>()
        val config = hazelcast.getConfig()

        config.mapConfigs.forEach {
            val id = it.key
            val iMap = hazelcast.getMap<Any, Any>(id)
            // The sanitized name labels samples, while the JMX lookup below uses the raw id.
            val s = nameFilter(id)
            collectMap(s, iMap, metricFamilySamples)
            getMapByteSize(id, metricFamilySamples)
        }
        // Families sharing a name are joined so each name appears once per scrape.
        return metricFamilySamples.groupBy { it.name }.map { (name, families) ->
            Collector.MetricFamilySamples(name, families[0].type, families[0].help, families.flatMap { it.samples })
        }
    }

    //adds map size in bytes to metrics collection
    private fun getMapByteSize(id: String, metrics: MutableList<Collector.MetricFamilySamples>) {
        val server = ManagementFactory.getPlatformMBeanServer()
        // Matches every MBean whose name key equals the raw map id, for any instance and type; an
        // empty result adds no byte-size sample.
        val names = server.queryNames(ObjectName("com.hazelcast:name=$id,instance=*,type=*"), null)
        for (name in names as Iterable<ObjectName>) {
            val instance = name.getKeyProperty("instance")
            val type = name.getKeyProperty("type")
            val mapSize = server.getAttribute(name, "localOwnedEntryMemoryCost") as Long
            // A new family is added per MBean; collect joins families that share a name.
            val mapSizeMetric = GaugeMetricFamily("hazelcast_size_bytes", "Size of map in bytes", listOf("hinstance", "type", "map"))
            mapSizeMetric.addMetric(listOf(instance, type, nameFilter(id)), mapSize.toDouble())
            metrics += mapSizeMetric
        }
    }

    /**
     * Builds six families for one map, each holding a single sample labelled with the given id;
     * called once per map, so collect must merge them.
     */
    fun collectMap(id: String, iMap: IMap<Any, Any>, metrics: MutableList<Collector.MetricFamilySamples>) {
        val stats: LocalMapStats = iMap.localMapStats

        val getsMetric = getGetsMetric()
        val putsMetric = getPutsMetric()


        // These counts cover only the operations served by this member, as LocalMapStats reports
        // local data.
        val gets = stats.getOperationCount
        val puts = stats.putOperationCount
        getsMetric.addMetric(listOf(id), gets.toDouble())
        putsMetric.addMetric(listOf(id), puts.toDouble())

        // Dropwizard's counter() registers a zero counter when the name is missing, so a map
        // without loader activity reports 0.
        val misses = getMisses(id)
        val stores = getStores(id)

        val storesMetric = getStoresMetric()
        val missesMetric = getMissesMetric()

        storesMetric.addMetric(listOf(id), stores.toDouble())
        missesMetric.addMetric(listOf(id), misses.toDouble())

        val sizeCount = getSizeCountMetric()
        sizeCount.addMetric(listOf(id), iMap.size.toDouble())

        val missGetsRatio = getMissGetsRationMetric()
        // E.g. 5 misses over 20 gets gives 0.25; with no gets the ratio is 0.0 instead of dividing
        // by zero.
        missGetsRatio.addMetric(listOf(id), if (gets > 0) misses.toDouble() / gets else (0.0))

        metrics += getsMetric
        metrics += putsMetric
        metrics += storesMetric
        metrics += missesMetric
        metrics += sizeCount
        metrics += missGetsRatio
    }

    private fun getMisses(id: String): Long {
        val counter: Counter = MapLoaderMetrics.METRIC_REGISTRY.counter(MapLoaderMetrics.field(id, "misses"))
        return counter.count
    }
    private fun getStores(id: String): Long {
        val counter: Counter = MapLoaderMetrics.METRIC_REGISTRY.counter(MapLoaderMetrics.field(id, "stores"))
        return counter.count
    }

    /**
     * Each call creates a fresh family, so samples never carry over between scrapes.
     */
    private fun getGetsMetric(): CounterMetricFamily = CounterMetricFamily("hazelcast_gets_count", "Total gets count", listOf("map"))
    private fun getPutsMetric(): CounterMetricFamily = CounterMetricFamily("hazelcast_puts_count", "Total puts count", listOf("map"))
    private fun getStoresMetric(): CounterMetricFamily = CounterMetricFamily("hazelcast_stores_count", "Total misses/stores count in map", listOf("map"))
    private fun getMissesMetric(): CounterMetricFamily = CounterMetricFamily("hazelcast_misses_count", "Total misses/stores count in map", listOf("map"))
    private fun getMissGetsRationMetric(): GaugeMetricFamily = GaugeMetricFamily("hazelcast_misses_gets_ratio", "Misses/Gets ratio in map", listOf("map"))
    private fun getSizeCountMetric(): GaugeMetricFamily = GaugeMetricFamily("hazelcast_size_count", "Current count of elements in map\"", listOf("map"))
}
