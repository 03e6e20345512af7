package org.cyberix.softwlc.springboot.typesafe;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigMemorySize;

import org.jetbrains.annotations.NotNull;
import org.springframework.core.convert.converter.Converter;

/**
 * Converts {@link String} in hocon size format (e.g. "512k", "10 MiB") to {@link ConfigMemorySize}.
 */
class MemorySizeConverter implements Converter<String, ConfigMemorySize> {

    @Override
    public ConfigMemorySize convert(@NotNull String source) {
        return ConfigUtils.convertValue(source, Config::getMemorySize);
    }
}
