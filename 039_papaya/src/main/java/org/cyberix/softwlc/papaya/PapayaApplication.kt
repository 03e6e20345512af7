/*
 * Starts the Spring Boot application with Feign clients, caching and configuration-properties
 * binding switched on, after first logging the version.
 */
package org.cyberix.softwlc.papaya

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.boot.runApplication
import org.springframework.cache.annotation.EnableCaching
import org.springframework.cloud.openfeign.EnableFeignClients

@EnableFeignClients
@EnableCaching
@SpringBootApplication
@EnableConfigurationProperties
class PapayaApplication

private val logger: Logger = LogManager.getLogger(PapayaApplication::class.java)
/**
 * Created directly rather than taken from the Spring context, so the version is known before the
 * context starts.
 */
private val versionHandler = GetVersionHandler()

suspend fun main(args: Array<String>) {
    logger.error("Starting Cyberix-Papaya service, version: ${versionHandler.version}")

    // Command-line arguments pass through to Spring Boot unchanged.
    runApplication<PapayaApplication>(*args)
}
