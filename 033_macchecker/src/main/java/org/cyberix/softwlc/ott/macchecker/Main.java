/*
 * Starts the service: parses the command line, then layers the configuration from system
 * properties, the config file and the bundled defaults. Next it publishes logging properties
 * through ApLookup and loads a log4j configuration chosen by those properties. It then fills the
 * ServerConfig, EmsConfig and DomainConfig singletons and starts Spring with the server port added
 * to the arguments. This order matters: logging reads properties set just before it, and the
 * controller reads the singletons filled before Spring starts.
 */
package org.cyberix.softwlc.ott.macchecker;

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
import org.cyberix.softwlc.ott.macchecker.lookup.ApLookup;
import org.cyberix.softwlc.ott.macchecker.lookup.LookupConst;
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
@ComponentScan(basePackages = {"org.cyberix.softwlc.ott.macchecker", "org.cyberix.softwlc.ott.macchecker.api"})
public class Main implements CommandLineRunner {

  private static final String PRODUCT_NAME = "cyberix-ott-mac-checker";
  private static final String DEFAULT_CONFIG_DIR = "/etc/" + PRODUCT_NAME;
  private static final String CONFIG_FILE_NAME = "application.conf";
  private static final String DEFAULTS_RESOURCE = "defaults.conf";

  // Spring calls this after startup with the arguments, the first being the caller's own;
  // "exitcode" throws ExitException, whose exit code is 10.
  public void run(String... args) throws Exception {
    if (args.length > 0 && args[0].equals("exitcode")) {
      throw new ExitException();
    }
  }

  public static void main(String[] args) throws Exception {
    CommandLine commandLine = null;
    try {
      commandLine = new CommandLine(args);
    } catch (ParseException e) {
      System.err.println(PRODUCT_NAME);
      System.exit(1);
    }

    // An empty --log-dir counts as absent, which selects debug logging.
    String logDir = StringUtils.hasLength(commandLine.logDir) ? commandLine.logDir : null;
    if (logDir == null) {
      System.out.println("Running in debug mode");
    }

    // The file is looked up as application.conf inside the configuration directory; a missing file
    // only prints a notice and the defaults apply.
    File configFile = new File(commandLine.configDir, CONFIG_FILE_NAME);
    if (!configFile.exists()) {
      System.out.println("Configuration file " + configFile + " not found; using default " +
          "configuration");
    }

    // Load configuration
    Config config = null;
    // Precedence is system properties first, then the config file, then defaults.conf from the
    // classpath; a parse error exits with status 1.
    try {
      config = ConfigFactory.defaultOverrides().withFallback(ConfigFactory.parseFile(configFile))
          .withFallback(ConfigFactory.parseResources(DEFAULTS_RESOURCE));
    } catch (ConfigException e) {
      System.out.println("Failed to read configuration: " + e.getMessage());
      System.exit(1);
    }
    
    // Must run before configureLogging, which picks its resource from the LOGGIN_FILE property set
    // here.
    hostLoggingProperties(config, logDir);
    
    configureLogging();
    // Keeps the configuration chosen above: Spring Boot would otherwise reload the classpath log4j2.xml.
    System.setProperty(LoggingSystem.SYSTEM_PROPERTY, LoggingSystem.NONE);
    Logger logger = LogManager.getLogger(Main.class);
    final String version = Main.class.getPackage().getImplementationVersion();
    logger.error("Starting Service MAC-checker" + (StringUtils.hasLength(version)?
        " version " + version: ""));
   
    try {
      // Each section must exist; a missing section or key throws and is caught below, stopping
      // startup with status 1.
      ServerConfig.getInstance().setConfig(config.getConfig("server"));
      EmsConfig.getInstance().setConfig(config.getConfig("ems"));
      DomainConfig.getInstance().setConfig(config.getConfig("domain"));
      
      // Adds "--server.port=<port>" so Spring listens on the configured port.
      args = ServerConfig.getInstance().appendPort(args);
      SpringApplication.run(Main.class, args);

    } catch (Throwable e) {
      logger.error("Failed to start server", e);
      System.exit(1);
    }


  }

  // Thrown from run so Spring can turn it into process exit code 10.
  class ExitException extends RuntimeException implements ExitCodeGenerator {

    private static final long serialVersionUID = 1L;

    public int getExitCode() {
      return 10;
    }

  }

  // With a log directory, production logging to that directory is chosen, otherwise the debug
  // logging file. Graylog host, port and levels come from the "service" section, or from debug
  // constants with level DEBUG when no config is given.
  private static void hostLoggingProperties(Config config, String logDir) {
    if (logDir != null) {
      ApLookup.putProperty(LookupConst.LOGGING_DIR.getName(), logDir);
      ApLookup.putProperty(LookupConst.LOGGIN_FILE.getName(),
          LookupConst.PRODUCTION_LOGGING_FILENAME.getName());
    } else {
      ApLookup.putProperty(LookupConst.LOGGIN_FILE.getName(),
          LookupConst.DEBUG_LOGGING_FILENAME.getName());
    }

    if (config != null) {
      ApLookup.putProperty(LookupConst.GRAYLOG_HOST.getName(),
          config.getString("service.gelfHost"));
      ApLookup.putProperty(LookupConst.GRAYLOG_PORT.getName(),
          config.getString("service.gelfPort"));
      ApLookup.putProperty(LookupConst.LOGGING_LEVEL.getName(),
          config.getString("service.logLevel"));
      ApLookup.putProperty(LookupConst.GRAYLOG_LEVEL.getName(),
          config.getString("service.gelfLevel"));
    } else {

      ApLookup.putProperty(LookupConst.GRAYLOG_HOST.getName(),
          LookupConst.DEBUG_GRAYLOG_HOST.getName());
      ApLookup.putProperty(LookupConst.GRAYLOG_PORT.getName(),
          LookupConst.DEBUG_GRAYLOG_PORT.getName());
      ApLookup.putProperty(LookupConst.GRAYLOG_LEVEL.getName(),
          LookupConst.DEBUG_GRAYLOG_LEVEL.getName());
      ApLookup.putProperty(LookupConst.LOGGING_LEVEL.getName(), Level.DEBUG.toString());
    }
  }

  // Loads the log4j resource named by the LOGGIN_FILE property and installs it in the current
  // logger context; an IOException becomes a RuntimeException.
  private static void configureLogging() {
    LoggerContext context = (LoggerContext) LogManager.getContext();

    try {
      InputStream fis = Main.class.getResourceAsStream(
          ApLookup.getProperty(LookupConst.LOGGIN_FILE.getName()));
      ConfigurationSource source = new ConfigurationSource(fis);

      context.setConfiguration(Configurator.initialize(null, source).getConfiguration());

      fis.close();

    } catch (IOException e) {
      throw new RuntimeException("Failed to configure logging", e);
    }

  }

  // Parses the --config and --log-dir options, each taking one optional value.
  private static class CommandLine {

    String configDir = DEFAULT_CONFIG_DIR;
    String logDir;

    CommandLine(String[] args) throws ParseException {

      Option configOpt = new Option(null, "config", true,
          "configuration directory (default is " + DEFAULT_CONFIG_DIR + ")");
      configOpt.setArgs(1);
      configOpt.setOptionalArg(true);
      configOpt.setArgName("config");
      Option logOpt = new Option(null, "log-dir", true, "directory to store logs");
      logOpt.setArgs(1);
      logOpt.setOptionalArg(true);
      logOpt.setArgName("log-dir");

      Options posixOptions = new Options();
      posixOptions.addOption(configOpt);
      posixOptions.addOption(logOpt);

      DefaultParser defaultParser = new DefaultParser();
      // With stopAtNonOption false, any unknown option fails parsing instead of being passed
      // through.
      org.apache.commons.cli.CommandLine commandLine =
          defaultParser.parse(posixOptions, args, false);

      // A --config without a value keeps the default directory; logDir stays null when --log-dir
      // is absent or empty.
      configDir = commandLine.getOptionValue(configOpt.getLongOpt(), configDir);
      logDir = commandLine.getOptionValue(logOpt.getLongOpt(), null);
    }
  }

}
