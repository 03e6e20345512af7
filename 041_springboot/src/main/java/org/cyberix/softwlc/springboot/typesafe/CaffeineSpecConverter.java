package org.cyberix.softwlc.springboot.typesafe;

import com.github.benmanes.caffeine.cache.CaffeineSpec;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.springframework.core.convert.converter.Converter;

/**
 * Converts {@link String} to {@link CaffeineSpec}.
 * <p>The input string should be in hocon (typesafe config) format with keys from manual spec list.</p>
 * <pre>"initialCapacity=10, maximumSize=30, expireAfterWrite=20m"</pre>
 * <p>Some parameters from spec may be skipped</p>
 * <p><b>Multiple occurrences of the same parameter is not allowed!</b></p>
 *
 * @see ConfigConverter
 */
public class CaffeineSpecConverter implements Converter<String, CaffeineSpec> {

    /**
     * Only these keys are passed on to CaffeineSpec.parse; any other key in the source is dropped
     * without error.
     */
    private static final List<String> KEYS = Arrays.asList(
            "initialCapacity", "maximumSize", "maximumWeight",
            "weakKeys", "weakValues", "softValues", "expireAfterAccess",
            "expireAfterWrite", "refreshAfterWrite", "recordStats");

    @Override
    public CaffeineSpec convert(@NotNull String source) {
        // Parsing as HOCON accepts "=" or ":" separators and duration units like "20m", which are
        // passed on unchanged as text.
        final Config config = ConfigFactory.parseString(source);
        final String filteredSpec = config
                .root()
                .entrySet()
                .stream()
                .filter(entry -> KEYS.contains(entry.getKey()))
                .map(e -> "true".equals(e.getValue().unwrapped().toString())
                        ? e.getKey()
                        : e.getKey() + "=" + e.getValue().unwrapped().toString())
                .collect(Collectors.joining(","));
        // An empty source yields an empty spec string, which parses to a spec with no settings.
        return CaffeineSpec.parse(filteredSpec);
    }
}
