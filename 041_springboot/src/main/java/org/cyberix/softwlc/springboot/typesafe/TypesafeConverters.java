/*
 * Supplies new Spring converters from strings to Duration, ConfigMemorySize, Config and
 * CaffeineSpec; getAll gathers one fresh instance of each, and appendTo adds them to a
 * ConverterRegistry, which the environment post processor calls on the environment's conversion
 * service after registering the typesafe property source.
 */
package org.cyberix.softwlc.springboot.typesafe;

import com.github.benmanes.caffeine.cache.CaffeineSpec;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigMemorySize;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.converter.ConverterRegistry;

public final class TypesafeConverters {

    public static Converter<String, Duration> forDuration() {
        return new DurationConverter();
    }

    public static Converter<String, ConfigMemorySize> forMemorySize() {
        return new MemorySizeConverter();
    }

    public static Converter<String, Config> forConfig() {
        return new ConfigConverter();
    }

    public static Converter<String, CaffeineSpec> forCaffeineSpec() {
        return new CaffeineSpecConverter();
    }

    /**
     * Each call creates new converters through the factory methods; the returned Arrays.asList
     * list is fixed-size.
     */
    public static List<Converter<String, ?>> getAll() {
        return Arrays.asList(
                forDuration(),
                forMemorySize(),
                forConfig(),
                forCaffeineSpec());
    }

    public static void appendTo(ConverterRegistry converters) {
        getAll().forEach(converters::addConverter);
    }

    /**
     * Throwing here also blocks reflective instantiation, keeping the class static-only.
     */
    private TypesafeConverters() {
        throw new UnsupportedOperationException();
    }
}
