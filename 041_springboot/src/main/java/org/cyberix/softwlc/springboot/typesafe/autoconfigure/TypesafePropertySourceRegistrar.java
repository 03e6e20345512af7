package org.cyberix.softwlc.springboot.typesafe.autoconfigure;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValueType;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.softwlc.springboot.typesafe.ConfigUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;

/**
 * Creates MapPropertySource for Config instance and register it into Environment
 */
public class TypesafePropertySourceRegistrar {
    private static final Logger log = LoggerFactory.getLogger(TypesafePropertySourceRegistrar.class);

    public static final String PROPERTY_SOURCE_NAME = "typesafe-properties";

    /**
     * Create MapPropertySource for Config instance and register it into Environment
     * @param configComposite config instance
     * @param environment Spring environment
     *
     * @return MapPropertySource instance
     */
    public static PropertySource<?> registerPropertySource(@NotNull ConfigComposite configComposite,
                                                           @NotNull ConfigurableEnvironment environment) {
        final Config config = configComposite.compose();
        final Map<String, Object> properties = new HashMap<>();
        // "root" holds the whole merged object as rendered HOCON text, like every nested object
        // below, so "${root}" can be bound as one Config value.
        properties.put("root", ConfigUtils.toString(config));
        collectProperties(null, config.root(), properties);
        final MapPropertySource propertySource = new MapPropertySource(PROPERTY_SOURCE_NAME, properties);
        log.debug("Registering typesafe property source \"{}\"", PROPERTY_SOURCE_NAME);
        // addFirst gives these properties precedence over every other property source already
        // registered.
        environment.getPropertySources().addFirst(propertySource);
        return propertySource;
    }

    private static void collectProperties(String namePrefix, ConfigObject config, Map<String, Object> properties) {
        config.forEach((name, value) -> {
            // Keys are flattened with dots, e.g. a { b { c = 1 } } gives "a.b.c" -> 1.
            String fullName = namePrefix == null ? name : namePrefix + "." + name;
            if (value.valueType() == ConfigValueType.OBJECT) {
                // Each object also gets its own entry as rendered HOCON text, e.g. "a.b" -> "c=1",
                // so a key can be bound to a whole Config.
                properties.put(fullName, ConfigUtils.toString(config.toConfig().getConfig(name)));
                collectProperties(fullName, (ConfigObject) value, properties);
            }
            else {
                properties.put(fullName, value.unwrapped());
            }
        });
    }
}
