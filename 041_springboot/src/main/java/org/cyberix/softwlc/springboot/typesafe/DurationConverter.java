package org.cyberix.softwlc.springboot.typesafe;

import com.typesafe.config.Config;

import java.time.Duration;

import org.jetbrains.annotations.NotNull;
import org.springframework.core.convert.converter.Converter;

/**
 * Converts {@link String} in hocon duration format (e.g. "10s", "5 minutes") to {@link Duration}.
 */
class DurationConverter implements Converter<String, Duration> {

    @Override
    public Duration convert(@NotNull String source) {
        return ConfigUtils.convertValue(source, Config::getDuration);
    }
}
