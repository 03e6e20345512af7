/*
 * Entry point that assembles the certificate service from command-line arguments and layered
 * configuration. Control runs straight through main: parse the arguments, load the configuration,
 * and set up logging. It then loads the CA key store from the config directory and builds the
 * CertificateAuthority and the provider registry. Both go to VendorCaServer, which then runs. A
 * shutdown hook closes the registry if it is AutoCloseable.
 */
@file:JvmName("Main")

package org.cyberix.softwlc.ott.vendorca

import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.joran.JoranConfigurator
import ch.qos.logback.core.joran.spi.JoranException
import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.xenomachina.argparser.SystemExitException
import java.io.File
import java.io.FileInputStream
import org.cyberix.softwlc.ott.pkiutils.loadKeyStore
import org.cyberix.softwlc.ott.vendorca.provider.ProviderRegistry
import org.slf4j.LoggerFactory

const val CERTS_LOGGER_NAME = "org.cyberix.softwlc.ott.vendorca:certificates"

private const val PRODUCT_NAME = "cyberix-ott-ca"
private const val APP_NAME_KEY = "APP_NAME"
private const val MAIN_CONFIG_NAME = "application.conf"

/**
 * The class of an anonymous object serves only as an anchor to find this package's manifest
 * version and the logback resources on the classpath.
 */
private val applicationClass = object {}.javaClass


fun main(args: Array<String>) {
    // printAndExit prints the parser's message and ends the process, so commandLine is always set
    // past this point.
    val commandLine = try {
        CommandLine(args)
    } catch (ex: SystemExitException) {
        ex.printAndExit(PRODUCT_NAME)
    }
    val configDir = File(commandLine.configDir)
    val config = loadConfiguration(commandLine)
    // A null logDir selects the debug logback setup, and only production runs read service.logDir;
    // service.logLevel is read in every mode.
    val logDir = if (commandLine.isProduction) {
        config.getString("service.logDir")
    } else {
        null
    }
    val logLevel = config.getString("service.logLevel")
    configureLogging(logDir, logLevel)

    val caConf = config.getConfig("ca")

    val ksPath = caConf.getString("keyStore.path")
    val ksPassword = caConf.getString("keyStore.password")

    // The key store path is resolved against configDir, and the same password opens both the store
    // and the key entry.
    val keyStore = FileInputStream(File(configDir, ksPath)).use { it.loadKeyStore(ksPassword) }

    val certificateAuthority = CertificateAuthority(
        keyStore, ksPassword
    )

    val prConf = config.getConfig("registry")

    // Only "simple-file" and "in-memory" are accepted; any other type stops startup with a
    // RuntimeException.
    val providerRegistry =
            when (val type = prConf.getString("type")) {
                "simple-file" ->
                    ProviderRegistry.SimpleFilePersistent(File(prConf.getString("simple-file.path")))

                "in-memory" ->
                    ProviderRegistry.InMemory()

                else -> throw RuntimeException("Unknown provider registry type: $type")
            }

    val server = VendorCaServer(
        VendorCaServer.ServerConfig(config.getConfig("server")),
        certificateAuthority,
        providerRegistry
    )

    val logger = LoggerFactory.getLogger("org.cyberix.softwlc.ott.vendorca.Main")
    // This is null when the manifest has no implementation version, and the version is then left
    // out of the start message.
    val implementationVersion = applicationClass.`package`.implementationVersion
    logger.info("Starting Certificate Authority" +
            (if (implementationVersion == null) "" else " version $implementationVersion"))

    // The registry is closed only if it implements AutoCloseable.
    Runtime.getRuntime().addShutdownHook(Thread {
        logger.info("VM is shutting down")

        (providerRegistry as? AutoCloseable)?.close()
    })

    server.run()
}

/**
 * Load the application configuration.
 */
@Suppress("UnnecessaryVariable")
private fun loadConfiguration(commandLine: CommandLine): Config {
    // Layers go in from lowest to highest priority, because the fold below lets each later entry
    // win over everything before it.
    val configs = mutableListOf<Config>()

    // These configs override values defined in reference.conf.
    configs += ConfigFactory.defaultOverrides()

    // Expose the application name to the configuration.
    configs += ConfigFactory.parseMap(mapOf(
            APP_NAME_KEY to PRODUCT_NAME
    ))

    // Read configuration from default application.(conf,properties,json) files.
    configs += ConfigFactory.defaultApplication()

    if (commandLine.isProduction) {
        configs += ConfigFactory.parseResources("production.conf")
    }

    val confFile = File(commandLine.configDir, MAIN_CONFIG_NAME)
    if (confFile.exists()) {
        configs += ConfigFactory.parseFile(confFile)
    }

    // Files given with --extra must exist; with allowMissing false, a missing one makes parsing
    // throw. The config-dir file above is skipped when absent.
    val extraParseOptions = ConfigParseOptions.defaults().setAllowMissing(false)

    commandLine.extraConfigs.forEach { confName ->
        configs += ConfigFactory.parseFile(File(confName), extraParseOptions)
    }

    // Fold configs layers.
    var config = configs.reduce { acc, config -> config.withFallback(acc) }

    // Resolve configuration variables.
    config = config.resolve()

    return config
}

/**
 * The reset drops logback's startup configuration before one of the two bundled XML files is
 * applied. logDir and logLevel reach only the production file, as context properties it can
 * reference.
 */
private fun configureLogging(logDir: String?, logLevel: String) {
    val context = LoggerFactory.getILoggerFactory() as LoggerContext
    val configurator = JoranConfigurator()
    configurator.context = context
    context.reset()
    try {
        if (logDir == null) {
            configurator.doConfigure(applicationClass.getResource("/logback-debug.xml"))
        } else {
            context.putProperty("logDir", logDir)
            context.putProperty("logLevel", logLevel)
            configurator.doConfigure(applicationClass.getResource("/logback-prod.xml"))
        }
    } catch (ex: JoranException) {
        // Logging setup failures are rethrown unchecked, which stops startup before the key store
        // is loaded.
        throw RuntimeException("Failed to configure logging", ex)
    }
}
