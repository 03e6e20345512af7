/*
 * Converts every metric in a Dropwizard MetricRegistry into one flat JSON object keyed by metric
 * name. Subclasses supply the registry, and toJson walks it one metric kind at a time.
 */
package org.cyberix.softwlc.hazelcast.metrics;

import com.codahale.metrics.MetricRegistry;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.dropwizard.impl.Helper;

import java.util.concurrent.TimeUnit;

public abstract class CyberixMetrics {
    private final MetricRegistry register;

    public CyberixMetrics(MetricRegistry register) {
        this.register = register;
    }

    public JsonObject toJson() {
        JsonObject response = new JsonObject();
        // Each metric kind is converted the same way, with rates expressed per second and
        // durations in milliseconds. Each registry name becomes a top-level JSON key, so the
        // result is flat.
        register.getMeters().forEach((key, value) -> response.put(key, Helper.convertMetric(value, TimeUnit.SECONDS, TimeUnit.MILLISECONDS)));
        register.getCounters().forEach((key, value) -> response.put(key, Helper.convertMetric(value, TimeUnit.SECONDS, TimeUnit.MILLISECONDS)));
        register.getHistograms().forEach((key, value) -> response.put(key, Helper.convertMetric(value, TimeUnit.SECONDS, TimeUnit.MILLISECONDS)));
        register.getGauges().forEach((key, value) -> response.put(key, Helper.convertMetric(value, TimeUnit.SECONDS, TimeUnit.MILLISECONDS)));
        register.getTimers().forEach((key, value) -> response.put(key, Helper.convertMetric(value, TimeUnit.SECONDS, TimeUnit.MILLISECONDS)));
        return response;
    }
}
