/*
 * Reads HOCON files with Typesafe Config and wraps lookups so that a missing key yields the
 * caller's default instead of throwing.
 */
package org.cyberix.softwlc.apb.tools;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.time.Duration;

/**
 * Чтение HOCON-конфигурации; для отсутствующего ключа возвращается значение по умолчанию.
 */
public final class ConfigUtils {

    private ConfigUtils() {
    }

    /**
     * resolve() replaces ${...} substitutions once the file is parsed, so the getters below see
     * the final values.
     */
    public static Config loadConfig(String path) {
        return ConfigFactory.parseFile(new File(path)).resolve();
    }

    /**
     * Every getter checks hasPath first, which is false for a missing key and for a null value, so
     * either case returns defaultValue. A present value of the wrong type still throws.
     */
    public static boolean getBoolean(Config config, String key, boolean defaultValue) {
        return config.hasPath(key) ? config.getBoolean(key) : defaultValue;
    }

    public static int getInt(Config config, String key, int defaultValue) {
        return config.hasPath(key) ? config.getInt(key) : defaultValue;
    }

    public static String getString(Config config, String key, String defaultValue) {
        return config.hasPath(key) ? config.getString(key) : defaultValue;
    }

    public static Duration getDuration(Config config, String key, Duration defaultValue) {
        return config.hasPath(key) ? config.getDuration(key) : defaultValue;
    }
}
