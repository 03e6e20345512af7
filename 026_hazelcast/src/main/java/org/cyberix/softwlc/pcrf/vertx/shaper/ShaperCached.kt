package org.cyberix.softwlc.pcrf.vertx.shaper

import com.hazelcast.core.Hazelcast
import com.hazelcast.map.IMap
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.AbstractVerticle
import java.util.concurrent.Callable
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.pcrf.hazelcast.shaper.ShaperValue

/**
 * The shapers of the AP domains, cached in the Hazelcast map "shapers" (ShaperLoader merges the
 * shapers of a domain and its parents). Shared by the shaper command and RADIUS verticles.
 */
class ShaperCached : AbstractVerticle() {

    private lateinit var logger: Logger
    private lateinit var shaperMap: IMap<String, ShaperValue>

    override fun start(startPromise: Promise<Void>) {
        logger = LogManager.getLogger(ShaperCached::class.java)
        shaperMap = Hazelcast.getAllHazelcastInstances().iterator().next().getMap(SHAPER_MAP)
        startPromise.complete()
    }

    /** The merged shaper of the domain, or null when no level of it has one. */
    fun loadShaper(domain: String): Future<JsonObject?> {
        val promise = Promise.promise<JsonObject?>()
        shaperMap.getAsync(domain).whenComplete { shaper, t ->
            if (t != null) promise.fail(t) else promise.complete(shaper?.toJson())
        }
        return promise.future()
    }

    /** Evicts the cached shapers of the domain and of its subdomains, which merge it; gives how many. */
    fun evictShaper(domain: String): Future<Int> = vertx.delegate.executeBlocking(Callable {
        val keys = shaperMap.keys.filter { it == domain || it.endsWith(".$domain") }
        keys.forEach { shaperMap.evict(it) }
        logger.debug("Evicted shapers {}", keys)
        keys.size
    })

    companion object {
        const val SHAPER_MAP = "shapers"
    }
}
