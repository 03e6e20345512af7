/*
 * Starts the service: it reads the command line, builds a layered configuration, sets up log4j
 * from it, and then boots Spring with the server section of the configuration. The order is fixed.
 * The logging properties go into ApLookup before configureLogging reads the log file name back
 * from it. Spring's own logging system is disabled before Spring starts. ServerConfig receives the
 * server section before its ports are appended to the arguments that SpringApplication.run parses.
 */
package org.cyberix.softwlc.ott.paul;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.cyberix.softwlc.ott.paul.lookup.ApLookup;
import org.cyberix.softwlc.ott.paul.lookup.LookupConst;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.util.StringUtils;

import springfox.documentation.swagger2.annotations.EnableSwagger2;

@SpringBootApplication
@EnableSwagger2
@ComponentScan(basePackages = {"org.cyberix.softwlc.ott.paul", "org.cyberix.softwlc.ott.paul.api"})
public class Main implements CommandLineRunner {

    private static final String PRODUCT_NAME = "cyberix-ott-paul";
    private static final String DEFAULT_CONFIG_DIR = "/etc/" + PRODUCT_NAME;
    private static final String CONFIG_FILE_NAME = "application.conf";
    private static final String DEFAULTS_RESOURCE = "defaults.conf";

    // Throws ExitException from inside Spring startup when the first argument is exactly
    // "exitcode"; otherwise it does nothing.
    @Override
    public void run(String... args) {
        if (args.length > 0 && args[0].equals("exitcode"))
            throw new ExitException();
    }

    public static void main(String[] args) {
        // If parsing fails the process exits with status 1, so commandLine is not null past the
        // catch.
        CommandLine commandLine = null;
        try {
            commandLine = new CommandLine(args);
        } catch (ParseException e) {
            System.err.println(PRODUCT_NAME + ". Error: " + e.getMessage());
            System.exit(1);
        }
        // An empty --log-dir value counts as absent, so the service runs in debug mode and uses
        // the debug log4j file.
        String logDir = StringUtils.hasLength(commandLine.logDir) ? commandLine.logDir : null;
        if (logDir == null)
            System.out.println("Running in debug mode");

        /* Reading config */
        File configFile = new File(commandLine.configDir, CONFIG_FILE_NAME);
        if (!configFile.exists())
            System.out.println("Configuration file " + configFile + " not found; using default configuration");
        Config config = null;
        try {
            // Precedence from highest to lowest is the Typesafe default overrides (system
            // properties), then the config file, then the classpath defaults.conf. A missing file
            // parses as empty, so the defaults resource still supplies every key.
            config = ConfigFactory.defaultOverrides()
                    .withFallback(ConfigFactory.parseFile(configFile))
                    .withFallback(ConfigFactory.parseResources(DEFAULTS_RESOURCE));
        } catch (ConfigException e) {
            System.out.println("Failed to read configuration: " + e.getMessage());
            System.exit(1);
        }
        // This must run before configureLogging, which looks the log file name up in ApLookup.
        hostLoggingProperties(config, logDir);
        configureLogging();
        // Keeps the configuration chosen above: Spring Boot would otherwise reload the classpath log4j2.xml.
        System.setProperty(LoggingSystem.SYSTEM_PROPERTY, LoggingSystem.NONE);
        Logger logger = LogManager.getLogger(Main.class);
        String version = Main.class.getPackage().getImplementationVersion();
        logger.error("Starting Service " + PRODUCT_NAME +
                (StringUtils.hasLength(version) ? " version " + version : ""));
        try {
            // Throws when the server section or any of its keys is missing, and this catch turns
            // that into exit status 1.
            ServerConfig.getInstance().setConfig(config.getConfig("server"));
            // The appended port flags come after the user's arguments.
            args = ServerConfig.getInstance().appendPort(args);
            SpringApplication.run(Main.class, args);
        } catch (Throwable e) {
            logger.error("Failed to start server", e);
            System.exit(1);
        }
    }

    // Fills ApLookup with the values that log4j resolves through the properties lookup. With a log
    // directory it stores that directory and selects the production file. Without one it selects
    // the debug file.
    private static void hostLoggingProperties(Config config, String logDir) {
        if (logDir != null) {
            ApLookup.putProperty(LookupConst.LOGGING_DIR.getName(), logDir);
            ApLookup.putProperty(
                    LookupConst.LOGGIN_FILE.getName(),
                    LookupConst.PRODUCTION_LOGGING_FILENAME.getName());
        } else {
            ApLookup.putProperty(
                    LookupConst.LOGGIN_FILE.getName(),
                    LookupConst.DEBUG_LOGGING_FILENAME.getName());
        }
        // With a config, the four service.* keys must all be present as strings, or getString
        // throws.
        if (config != null) {
            ApLookup.putProperty(LookupConst.GRAYLOG_HOST.getName(), config.getString("service.gelfHost"));
            ApLookup.putProperty(LookupConst.GRAYLOG_PORT.getName(), config.getString("service.gelfPort"));
            ApLookup.putProperty(LookupConst.LOGGING_LEVEL.getName(), config.getString("service.logLevel"));
            ApLookup.putProperty(LookupConst.GRAYLOG_LEVEL.getName(), config.getString("service.gelfLevel"));
        } else {
            ApLookup.putProperty(LookupConst.GRAYLOG_HOST.getName(), LookupConst.DEBUG_GRAYLOG_HOST.getName());
            ApLookup.putProperty(LookupConst.GRAYLOG_PORT.getName(), LookupConst.DEBUG_GRAYLOG_PORT.getName());
            ApLookup.putProperty(LookupConst.GRAYLOG_LEVEL.getName(), LookupConst.DEBUG_GRAYLOG_LEVEL.getName());
            ApLookup.putProperty(LookupConst.LOGGING_LEVEL.getName(), Level.DEBUG.toString());
        }
    }

    // Loads the classpath resource whose name was stored under LOGGIN_FILE and installs it as the
    // active log4j configuration. It wraps an IOException in a RuntimeException.
    private static void configureLogging() {
        LoggerContext context = (LoggerContext) LogManager.getContext();
        try {
            InputStream fis = Main.class.getResourceAsStream(ApLookup.getProperty(LookupConst.LOGGIN_FILE.getName()));
            ConfigurationSource source = new ConfigurationSource(fis);
            context.setConfiguration(Configurator.initialize(null, source).getConfiguration());
            fis.close();
        } catch (IOException e) {
            throw new RuntimeException("Failed to configure logging", e);
        }
    }

    // Carries exit code 10 through Spring Boot's ExitCodeGenerator when thrown from run.
    class ExitException  extends RuntimeException implements ExitCodeGenerator {
        private static final long serialVersionUID = 1L;

        @Override
        public int getExitCode() {
            return 10;
        }
    }

    // Holds the two parsed options. configDir starts at the default directory and logDir starts as
    // null.
    private static class CommandLine {
        private String configDir = DEFAULT_CONFIG_DIR;
        private String logDir;

        CommandLine(String[] args) throws ParseException {
            Option configOpt = new Option(
                    null, "config-dir", true,
                    "configuration directory (default is " + DEFAULT_CONFIG_DIR + ")");
            // Each option takes at most one value, and the value may be omitted. An omitted value
            // falls back to the default given to getOptionValue below.
            configOpt.setArgs(1);
            configOpt.setOptionalArg(true);
            configOpt.setArgName("config-dir");

            Option logOpt = new Option(
                    null, "log-dir", true,
                    "directory to store logs");
            logOpt.setArgs(1);
            logOpt.setOptionalArg(true);
            logOpt.setArgName("log-dir");

            Options posixOptions = new Options();
            posixOptions.addOption(configOpt);
            posixOptions.addOption(logOpt);

            DefaultParser defaultParser = new DefaultParser();
            // With stopAtNonOption false, an unknown option raises a ParseException, while plain
            // arguments such as "exitcode" are left alone.
            org.apache.commons.cli.CommandLine commandLine = defaultParser.parse(posixOptions, args, false);
            configDir = commandLine.getOptionValue(configOpt.getLongOpt(), configDir);
            logDir = commandLine.getOptionValue(logOpt.getLongOpt(), null);
        }
    }
}
