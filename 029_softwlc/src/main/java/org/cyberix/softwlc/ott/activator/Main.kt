/*
 * Boots the service by parsing the command line and layering configuration: system overrides
 * first, then the config directory's application.conf, then the bundled defaults resource. Logging
 * is then set up in two steps, and the order matters: hostLoggingProperties must fill ApLookup
 * before configureLogging reads its "logFile" entry. After that it loads the two factory files,
 * wires the HTTP clients, the registrar and the reporter into the endpoints, and starts the API
 * and metrics servers. Any Throwable raised during that wiring is logged and ends the process with
 * status 1.
 */
@file:JvmName("Main")

package org.cyberix.softwlc.ott.activator

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.xenomachina.argparser.SystemExitException
import io.ktor.client.HttpClient
import io.micrometer.prometheus.PrometheusConfig
import io.micrometer.prometheus.PrometheusMeterRegistry
import java.io.File
import kotlin.system.exitProcess
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.config.ConfigurationSource
import org.apache.logging.log4j.core.config.Configurator
import org.cyberix.softwlc.ott.activator.ems.ApRegister
import org.cyberix.softwlc.ott.activator.ems.EmsClient
import org.cyberix.softwlc.ott.activator.ems.PaulClient
import org.cyberix.softwlc.ott.activator.report.ApReporter
import org.cyberix.softwlc.ott.activator.report.lookup.ApLookup
import org.cyberix.softwlc.ott.activator.server.Endpoints
import org.cyberix.softwlc.ott.activator.server.Server
import org.cyberix.softwlc.ott.activator.server.ServerConfig
import org.cyberix.softwlc.ott.activator.server.metrics.MetricsConfig
import org.cyberix.softwlc.ott.activator.server.metrics.MetricsServer
import org.cyberix.softwlc.utils.VersionInfo

private const val PRODUCT_NAME = "cyberix-wifi-sa"
private const val DEFAULT_CONFIG_DIR = "/etc/$PRODUCT_NAME"

private const val CONFIG_FILE_NAME = "application.conf"
const val FEMS_FILE_NAME = "factory-ems.conf"
const val FFW_FILE_NAME = "factory-fw.conf"

const val DEFAULTS_RESOURCE = "defaults.conf"

const val FIRMWARE_DIR = "/var/lib/$PRODUCT_NAME/firmware"

const val EXTENSION_DIR = "/var/lib/$PRODUCT_NAME/extension"

/**
 * The class of an anonymous object gives file-level code a Class, which is used as the logger
 * source and to load classpath resources.
 */
private val applicationClass = object {}.javaClass
val appMicrometerRegistry = PrometheusMeterRegistry(PrometheusConfig.DEFAULT);

fun main(args: Array<String>) {
    val commandLine = try {
        CommandLine(args)
    } catch (ex: SystemExitException) {
        // printAndExit returns Nothing, so the try expression still has type CommandLine.
        ex.printAndExit(PRODUCT_NAME)
    }
    val configDir = commandLine.configDir
    val logDir = commandLine.logDir

    // An empty string counts as no log directory, and hostLoggingProperties then picks the debug
    // log4j2 configuration.
    val logDirStr = if (logDir != "") logDir else null

    val configFile = File(configDir, CONFIG_FILE_NAME)
    // parseFile with default options treats a missing file as an empty config, so every value then
    // comes from the defaults resource.
    if( !configFile.exists() ) {
        println( "Configuration file $configFile not found; using default configuration" )
    }
    val config = try {
        // Earlier layers win: if both application.conf and defaults.conf set the same key, the
        // file's value is used.
        ConfigFactory.defaultOverrides()
            .withFallback(ConfigFactory.parseFile(configFile))
            .withFallback(ConfigFactory.parseResources(DEFAULTS_RESOURCE))
    } catch (ex: ConfigException) {
        // Logging is not configured yet, so the error goes to standard output.
        println("Failed to read configuration: ${ex.message}")
        exitProcess(1)
    }

    hostLoggingProperties(config, logDirStr)
    configureLogging()

    val log = LogManager.getLogger(applicationClass)
    log.error("Starting Service Activator" + " version " + VersionInfo().version)

    try {
        val femsFile = File(configDir, FEMS_FILE_NAME)
        if( !femsFile.exists() ) {
            log.error( "'Factory - EMS types' configuration file $femsFile not found; using default configuration" )
        }
        // The file in the config directory wins over the bundled resource of the same name; the
        // same layering applies to ffw below.
        val fems = ConfigFactory.parseFile( femsFile ).withFallback( ConfigFactory.parseResources( FEMS_FILE_NAME ) )

        val ffwFile = File(configDir, FFW_FILE_NAME)
        if( !ffwFile.exists() ) {
            log.error( "'Factory - FW' configuration file $ffwFile not found; firmware upgrade can't works correctly" )
        }
        val ffw = ConfigFactory.parseFile( ffwFile ).withFallback( ConfigFactory.parseResources( FFW_FILE_NAME ) )

        val serverConfig = ServerConfig(config.getConfig("server"))
        val metricsConfig = MetricsConfig(config.getConfig("metrics"))

        val paulClient = PaulClient(config, HttpClient())
        // With expectSuccess off, non-2xx replies reach EmsClient as responses instead of being
        // thrown as exceptions.
        val emsClient = EmsClient(config, HttpClient { expectSuccess = false })
        val apReporter = ApReporter()
        val apRegister = ApRegister(config, fems, ffw, paulClient, emsClient, apReporter)
        // Each lambda destructures its argument and passes its first component to the registrar or
        // the reporter.
        val server = Server(Endpoints(
            { (registerApRequest) ->
                apRegister.registerAp(registerApRequest)
            },
            { (reportApRequest) -> apReporter.reportAp(reportApRequest) }
        ), serverConfig)

        val metricsServer = MetricsServer(metricsConfig)

        // The hook runs on normal JVM termination, including SIGTERM, and stops the API server
        // before the metrics server.
        Runtime.getRuntime().addShutdownHook(Thread {
            log.info("VM is shutting down")
            server.stop()
            metricsServer.stop()
        })

        Thread.setDefaultUncaughtExceptionHandler { t, ex ->
            log.error("Thread ${t.name} thrown an uncaught exception", ex)
        }

        server.start()
        metricsServer.start()
        // A null port means that protocol is not served, and it is printed as "no".
        log.info("Started (http: ${server.httpPort ?: "no"}, https: ${server.httpsPort ?: "no"})")
        log.info("Serving metrics on port ${metricsConfig.port}")
    } catch (ex: Throwable) {
        log.error("Failed to start server", ex)
        exitProcess(1)
    }
}

/**
 * Fills ApLookup with the values the log4j2 XML files read; getString and getBoolean throw
 * ConfigException if a key is absent from every layer.
 */
private fun hostLoggingProperties(config: Config?, logDir: String?) {
    if( config != null ) {
    // Set gelf log parameters from application.conf
        ApLookup.putProperty("gelfHost", config.getString("service.gelfHost"))
        ApLookup.putProperty("gelfPort", config.getString("service.gelfPort"))
        ApLookup.putProperty("gelfLevel", config.getString("service.gelfLevel"))
        ApLookup.putProperty("logLevel", config.getString("service.logLevel"))

    // Select log4j2 configuration
        if (config.getBoolean("service.docker"))
            ApLookup.putProperty("logFile", "/log4j2-docker.xml")
        else
            ApLookup.putProperty("logFile", "/log4j2-prod.xml")

    } else {
    // Default log parameters
        ApLookup.putProperty("gelfHost", "udp:localhost")
        ApLookup.putProperty("gelfPort", "12201")
        ApLookup.putProperty("gelfLevel", "debug")
        ApLookup.putProperty("logLevel", Level.DEBUG.toString())
    }

    // This runs after the docker/prod choice, so a null log directory always replaces it. For
    // example, service.docker=true with no log directory still ends with /log4j2-debug.xml.
    if( logDir != null ) {
    // Set logDir if defined
        ApLookup.putProperty("logDir", logDir)
    } else {
    // otherwise select the debug configuration without a log directory
        ApLookup.putProperty("logFile", "/log4j2-debug.xml")
    }

    // Eight semicolon-terminated column names, published through ApLookup.
    ApLookup.putProperty("csv_header", "date;mac;device_type;serial;sw_version;reporter;error_code;error_msg;")
}

/**
 * Loads the XML named by "logFile" from the classpath root and applies it to the current context;
 * the cast requires log4j-core as the log4j implementation.
 */
private fun configureLogging() {
    // Apply the log4j2 configuration selected in hostLoggingProperties
    val context = LogManager.getContext(true) as org.apache.logging.log4j.core.LoggerContext
    val stream = applicationClass.getResourceAsStream(ApLookup.getProperty("logFile"))
    val source = ConfigurationSource(stream)
    val configurator = Configurator.initialize(null, source)
    context.setConfiguration(configurator.configuration)
}
