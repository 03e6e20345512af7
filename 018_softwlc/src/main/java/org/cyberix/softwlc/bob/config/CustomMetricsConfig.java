/*
 * Registers a customizer that Spring Boot applies to each MeterRegistry it creates. The customizer
 * adds a CustomMeterFilter built from spring.application.name, so meters pass through that filter
 * as they are registered.
 */
package org.cyberix.softwlc.bob.config;

import io.micrometer.core.instrument.MeterRegistry;

import org.cyberix.softwlc.bob.filters.CustomMeterFilter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.autoconfigure.metrics.MeterRegistryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

/**
 * Конфиг для переопределения поведения метрик
 */

@Configuration
@Order(3)
public class CustomMetricsConfig {

    /**
     * There is no default here, so startup fails if spring.application.name is not set.
     */
    @Value("${spring.application.name}")
    private String appName;

    /**
     * Бин для переопределения метрик.
     * @return переопределённые метрики.
     */
    @Bean
    MeterRegistryCustomizer<MeterRegistry> metricsConfig() {
        return registry -> registry.config().meterFilter(
                        new CustomMeterFilter(appName));
    }


}
