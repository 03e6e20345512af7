package org.cyberix.softwlc.springboot.typesafe;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigValueFactory;

import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;

public final class ConfigUtils {

    /**
     * Single fixed key used to wrap a raw string so Config getters such as getDuration can parse
     * it.
     */
    private static final String STUB_PROPERTY_NAME = "value";

    @NotNull
    static <T> T convertValue(@NotNull String source, BiFunction<Config, String, T> valueExtractor) {
        final Config stubConfig = ConfigFactory.empty()
                .withValue(STUB_PROPERTY_NAME, ConfigValueFactory.fromAnyRef(source));
        return valueExtractor.apply(stubConfig, STUB_PROPERTY_NAME);
    }

    public static String toString(Config config) {
        // Renders HOCON (not JSON), concise and multi-line; used as the string value of nested
        // objects.
        return config.root().render(ConfigRenderOptions.concise().setJson(false).setFormatted(true));
    }

    private ConfigUtils() {
        throw new UnsupportedOperationException();
    }
}
