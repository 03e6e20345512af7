/*
 * Boots the service: points Log4j at a fixed file, merges layered settings, migrates the schema
 * with Flyway, then serves JerryService over gRPC and blocks. Flyway reads its own database
 * settings, separate from JerryService's.
 */
package org.cyberix.softwlc.ott.jerry.service

import com.typesafe.config.ConfigFactory
import io.grpc.ServerBuilder
import java.io.File
import org.apache.logging.log4j.LogManager
import org.flywaydb.core.Flyway

private const val DEFAULT_CONFIG_DIR = "/etc/cyberix-jerry"

private const val CONFIG_FILE_NAME = "application.conf"

private const val LOG_PATH = "$DEFAULT_CONFIG_DIR/log4j2.xml"

fun main() {
    // This has to run before the first LogManager call below, because Log4j reads the property
    // when it initializes.
    System.setProperty(
        "log4j.configurationFile",
        LOG_PATH
    )

    val logger = LogManager.getLogger({}.javaClass)
    // Comes from the jar manifest and is null when not run from a packaged jar.
    val version = object {}.javaClass.`package`.implementationVersion
    logger.error("Start Cyberix.Jerry. Version: $version")
    Runtime.getRuntime().addShutdownHook(Thread { logger.error("Cyberix.Jerry stopped") })

    val configFile = File(DEFAULT_CONFIG_DIR, CONFIG_FILE_NAME)
    if (!configFile.exists()) {
        logger.info("Configuration file $configFile not found; using default configuration")
    }

    // System properties override the file, which overrides classpath application.conf. A missing
    // file adds nothing.
    val config = ConfigFactory
        .defaultOverrides()
        .withFallback(ConfigFactory.parseFile(configFile))
        .withFallback(ConfigFactory.defaultApplication())

    val url = config.getString("jerry.database.url")
    val user = config.getString("jerry.database.user")
    val password = config.getString("jerry.database.password")
    val jerry = JerryService(url, user, password)
    // Migration finishes before the server starts accepting requests.
    Flyway.configure().dataSource(
        config.getString("spring.flyway.url"),
        config.getString("spring.flyway.user"),
        config.getString("spring.flyway.password")
    ).load().let { it.migrate() }

    // awaitTermination blocks the main thread until the server shuts down.
    ServerBuilder
        .forPort(config.getInt("jerry.service.port"))
        .addService(jerry)
        .build()
        .start()
        .awaitTermination()

}
