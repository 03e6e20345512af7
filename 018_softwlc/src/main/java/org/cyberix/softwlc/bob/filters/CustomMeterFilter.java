/*
 * Renames each meter by putting the application name and an underscore in front of it, unless the
 * name already contains that application name; null or empty names pass through unchanged.
 */
package org.cyberix.softwlc.bob.filters;

import com.google.common.base.Strings;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.config.MeterFilter;

import org.springframework.lang.NonNull;

/**
 * Фильтр меток, добавляет к ним префикс
 */
public class CustomMeterFilter implements MeterFilter {

    private String appName;

    public CustomMeterFilter(String appName) {
        this.appName = appName;
    }

    /**
     * Маппинг метрик, который добавляет к метке префикс
     */
    @Override
    @NonNull
    public Meter.Id map(@NonNull Meter.Id id) {
        String metricName = id.getName();
        if (!Strings.isNullOrEmpty(metricName)) {
            // The check matches anywhere in the name: with appName "wlc", "jvm.memory" becomes
            // "wlc_jvm.memory", while "wlc_jvm.memory" and "my.wlc.x" are left as they are.
            return !metricName.contains(appName) ?
                    id.withName(appName + "_" + metricName) :
                    id.withName(metricName);
        } else {
            return id;
        }
    }
}
