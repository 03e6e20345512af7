package org.cyberix.softwlc.springboot.typesafe.autoconfigure;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigResolveOptions;
import com.typesafe.config.ConfigSyntax;

import java.io.File;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.cyberix.softwlc.springboot.util.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Build Config object from the specified config sources (files, resources).
 */
public class ConfigComposite {
    private static final Logger log = LoggerFactory.getLogger(ConfigComposite.class);

    private static final String CLASSPATH_PREFIX = "classpath:";
    private static final String FILE_PREFIX = "file:";
    /**
     * Lowercase letters then a colon, e.g. "aaa:bbb"; a Windows path like "C:\x" does not match
     * and is treated as a file.
     */
    private static final Pattern HAS_CLASSIFIER = Pattern.compile("^[a-z]+:.*");

    private final List<Config> configs = new ArrayList<>();
    private boolean includeEnvironment;

    /**
     * Add sources from comma separated string, whitespace surrounding commas is allowed.
     *
     * Each source should be in the format <pre>namespace:path_to_file</pre>, but 'namespace:' may be omitted
     *
     * @param fileNames the string representation of resources, delimited by comma
     * @return instance of ConfigComposite ready to work
     * @throws NoSuchFileException configuration file does not exist
     */
    public static ConfigComposite fromFiles(@NotNull String fileNames) throws NoSuchFileException {
        final ConfigComposite composite = new ConfigComposite();
        // Blank input gives an empty composite, whose compose() returns an empty Config.
        if (fileNames.trim().length() == 0) {
            return composite;
        }
        // Splits on commas with surrounding whitespace; an empty item between commas reaches
        // addFileResource and fails as a missing file.
        final String[] files = fileNames.split("\\s*,\\s*");
        for (String file : files) {
            if (file.startsWith(CLASSPATH_PREFIX)) {
                composite.addClasspathResource(file);
            }
            else if (file.startsWith(FILE_PREFIX)) {
                composite.addFileResource(file);
            }
            else if (HAS_CLASSIFIER.matcher(file).matches()) { // unknown classifier like "aaa:bbbb" is only logged
                log.warn("Config file {} has unknown classifier, ignoring", file);
            }
            else { // no classifier, assume that is it a file
                composite.addFileResource(file);
            }

        }
        return composite;
    }

    /**
     * Add resource from classpath.
     * @param resource name of resource, may be qualified by 'classpath:'
     * @return instance of self
     * @throws NoSuchFileException resource not found
     * @throws IllegalArgumentException format classifier not found or unknown
     */
    public ConfigComposite addClasspathResource(@NotNull String resource) throws NoSuchFileException {
        // The resource is looked up only to test existence; no stream is opened here.
        final String resourceName = StringUtils.removeStart(CLASSPATH_PREFIX, resource);
        if (Thread
                .currentThread()
                .getContextClassLoader()
                .getResource(resourceName) == null) {
            throw new NoSuchFileException("No such config file in classpath: " + resourceName);
        }
        // Extension decides syntax, so an unknown or missing extension throws before parsing.
        final ConfigSyntax configSyntax = detectSyntax(resourceName);
        final ConfigParseOptions parseOptions = ConfigParseOptions.defaults()
                .setSyntax(configSyntax)
                .setAllowMissing(false);
        final Config config = ConfigFactory.parseResources(resourceName, parseOptions);
        configs.add(config);
        return this;
    }

    /**
     * Add resource from file system.
     * @param resource resource name, may be qualified by 'file:'
     * @return instance of self
     * @throws NoSuchFileException resource not found
     * @throws IllegalArgumentException format classifier not found or unknown
     */
    public ConfigComposite addFileResource(@NotNull String resource) throws NoSuchFileException {
        final String resourceName = StringUtils.removeStart(FILE_PREFIX, resource);
        final File file = new File(resourceName);
        if (!file.exists()) {
            throw new NoSuchFileException("No such config file in file system: " + resourceName);
        }
        final ConfigSyntax configSyntax = detectSyntax(resourceName);
        final ConfigParseOptions parseOptions = ConfigParseOptions.defaults()
                .setSyntax(configSyntax)
                .setAllowMissing(false);
        final Config config = ConfigFactory.parseFile(file, parseOptions);
        configs.add(config);
        return this;
    }

    public ConfigComposite addConfig(@NotNull Config config) {
        configs.add(config);
        return this;
    }

    /**
     * Let environment variables override the config sources: CONFIG_FORCE_a_b=1 sets a.b to 1 (see
     * {@link ConfigFactory#systemEnvironmentOverrides()} for the name mangling).
     * @param includeEnvironment true to apply the overrides
     * @return instance of self
     */
    public ConfigComposite includeEnvironment(boolean includeEnvironment) {
        this.includeEnvironment = includeEnvironment;
        return this;
    }

    /**
     * Create the resulting config instance.
     * @return the Config for all added sources
     */
    public Config compose() {
        final List<Config> configs = new ArrayList<>(this.configs);
        if (includeEnvironment) {
            configs.add(0, ConfigFactory.systemEnvironmentOverrides());
        }
        if (configs.isEmpty()) {
            return ConfigFactory.empty();
        }
        Iterator<Config> iterator = configs.iterator();
        // The first added config wins: each later one is only a fallback, so for sources "a,b"
        // keys in a override b.
        Config config = iterator.next();
        while (iterator.hasNext()) {
            config = config.withFallback(iterator.next());
        }
        // Substitutions resolve only after merging, so a ${...} in one file can refer to keys from
        // another.
        return config.resolve(ConfigResolveOptions.noSystem()); // system properties are not used for substitutions
    }

    @NotNull
    private ConfigSyntax detectSyntax(String resource) {
        // Uses the last dot, so "app.prod.conf" yields "conf"; a trailing dot counts as no
        // extension.
        final int idx = resource.lastIndexOf(".");
        if (idx < 0 || idx == resource.length() - 1) {
            throw new IllegalArgumentException("Config resource " + resource + " has no format extension");
        }
        final String format = resource.substring(idx + 1);
        try {
            // Matches enum names only, e.g. "conf" -> CONF, "json" -> JSON, "properties" ->
            // PROPERTIES.
            return ConfigSyntax.valueOf(format.toUpperCase());
        }
        catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unsupported config file format: " + format);
        }
    }

}
