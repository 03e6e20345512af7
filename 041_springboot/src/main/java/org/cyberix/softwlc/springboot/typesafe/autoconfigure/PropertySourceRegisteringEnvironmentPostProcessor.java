package org.cyberix.softwlc.springboot.typesafe.autoconfigure;

import java.nio.file.NoSuchFileException;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyberix.softwlc.springboot.typesafe.TypesafeConverters;
import org.cyberix.softwlc.springboot.util.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

/**
 * Find config files in command line args and application config and add hocon properties to environment. The order of
 * property sources, and then the order of config files in parameters is guaranteed. Shared ConversionService will also
 * be appended with all known typesafe converters.
 */
public class PropertySourceRegisteringEnvironmentPostProcessor implements EnvironmentPostProcessor {
    private static final Logger log = LoggerFactory.getLogger(PropertySourceRegisteringEnvironmentPostProcessor.class);

    /**
     * Matches names of property sources loaded from application property files, as Spring Boot up to 2.3
     * ("applicationConfig: [file]") and since 2.4 ("Config resource 'file' via location '...'") names them; the
     * matching group is the source file.
     */
    public static final Pattern APP_CONFIG_NAME_PATTERN =
            Pattern.compile("(?:applicationConfig: \\[(.+)\\]|Config resource '(.+)' via location .*)");

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        try {
            final ConfigComposite configComposite = createConfigComposite(environment);
            if (configComposite != null) {
                TypesafePropertySourceRegistrar.registerPropertySource(configComposite, environment);
                // Converters are added only when some config.files was found; otherwise the shared
                // service is left untouched. Spring Boot 2.4+ keeps its static shared instance
                // unmodifiable, so they go to the environment's service, which Boot shares with the
                // bean factory.
                TypesafeConverters.appendTo(environment.getConversionService());
            }
        }
        catch (Exception e) {
            // Any failure, including a missing file, aborts startup.
            throw new RuntimeException("Failed to register property source", e);
        }
    }

    @Nullable
    private ConfigComposite createConfigComposite(ConfigurableEnvironment environment) throws NoSuchFileException {
        // Command-line files come first, so their keys override those from application property
        // files.
        final String files = StringUtils.join(
                getFilesFromCommandLineArgs(environment),
                getFilesFromApplicationConfig(environment));
        return files != null
                ? ConfigComposite.fromFiles(files)
                : null;
    }

    @Nullable
    private String getFilesFromApplicationConfig(ConfigurableEnvironment environment) {
        StringJoiner configFiles = new StringJoiner(",");
        for (PropertySource<?> propertySource : environment.getPropertySources()) {
            final Matcher matcher = APP_CONFIG_NAME_PATTERN.matcher(propertySource.getName());
            if (matcher.matches()) {
                // Cast assumes a string value; a non-string property would throw
                // ClassCastException.
                String configFilesProperty = (String) propertySource.getProperty("config.files");
                if (configFilesProperty != null) {
                    configFiles.add(configFilesProperty);
                    final String sourceFile = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
                    log.debug("Include config file(s) [{}] from property file: {}", configFilesProperty, sourceFile);
                }
            }
        }
        // Files from every matching source are joined with commas in environment order.
        return configFiles.length() == 0 ? null : configFiles.toString();
    }

    @Nullable
    private String getFilesFromCommandLineArgs(ConfigurableEnvironment environment) {
        final MutablePropertySources sources = environment.getPropertySources();
        final PropertySource<?> commandLineArgs = sources.get("commandLineArgs");
        if (commandLineArgs != null) {
            // Only the "commandLineArgs" source is read here, as a single comma-separated value.
            final String configFiles = (String) commandLineArgs.getProperty("config.files");
            if (configFiles != null) {
                log.debug("Include config file(s) [{}] from command line arguments", configFiles);
            }
            return configFiles;
        }
        return null;
    }
}
