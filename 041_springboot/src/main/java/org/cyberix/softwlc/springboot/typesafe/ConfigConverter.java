package org.cyberix.softwlc.springboot.typesafe;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import org.jetbrains.annotations.NotNull;
import org.springframework.core.convert.converter.Converter;

/**
 * Converts {@link String} in hocon format, such as the rendered value of a nested object, to {@link Config}.
 */
class ConfigConverter implements Converter<String, Config> {

    @Override
    public Config convert(@NotNull String source) {
        return ConfigFactory.parseString(source);
    }
}
