package org.cyberix.softwlc.springboot.typesafe;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigUtil;
import com.typesafe.config.ConfigValueFactory;
import com.typesafe.config.ConfigValueType;

import java.io.File;
import java.nio.file.NoSuchFileException;
import java.util.Properties;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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

    /**
     * Parse a config file; the syntax comes from the options or, when they are null, from the file extension.
     * @throws NoSuchFileException the file does not exist
     */
    public static Config parseFile(@NotNull File file, @Nullable ConfigParseOptions options) throws NoSuchFileException {
        if (!file.exists()) {
            throw new NoSuchFileException("No such config file in file system: " + file);
        }
        return ConfigFactory.parseFile(file, options != null ? options : ConfigParseOptions.defaults());
    }

    /**
     * Copy config values into Properties as strings.
     * @param flatten true puts every leaf value under its full dotted path ("a.b" for a { b = 1 }); false puts only
     *                the top-level keys, a nested object as its rendered hocon text
     */
    public static Properties toProperties(@NotNull Config config, boolean flatten) {
        final Properties properties = new Properties();
        if (flatten) {
            config.entrySet().forEach(entry -> properties.setProperty(
                    String.join(".", ConfigUtil.splitPath(entry.getKey())),
                    String.valueOf(entry.getValue().unwrapped())));
        }
        else {
            config.root().forEach((key, value) -> properties.setProperty(key,
                    value.valueType() == ConfigValueType.OBJECT
                            ? toString(((ConfigObject) value).toConfig())
                            : String.valueOf(value.unwrapped())));
        }
        return properties;
    }

    private ConfigUtils() {
        throw new UnsupportedOperationException();
    }
}
