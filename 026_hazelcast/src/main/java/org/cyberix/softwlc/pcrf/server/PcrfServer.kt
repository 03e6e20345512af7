/*
 * Boots the PCRF as one sequential Rx chain run from the constructor. It reads the JSON config
 * under /etc/cyberix-pcrf and picks a local or cluster Hazelcast XML. It then starts clustered
 * Vert.x with Micrometer/Prometheus metrics, checks database connections, applies Flyway
 * migrations, makes sure a default VRF row exists, loads the EMS root domain and deploys the
 * verticles through ManagerVerticles. Each step starts only after the previous Single succeeds,
 * and the lateinit fields (mainConfig, vertxOptions, vertx, coaConfig, pcrfClient) are filled by
 * earlier steps for later ones. Any failure along the chain is logged and ends the process with
 * exit code 1.
 */
package org.cyberix.softwlc.pcrf.server

import com.hazelcast.config.FileSystemXmlConfig
import com.hazelcast.core.HazelcastException
import io.vertx.configuration.EnvironmentToJsonParser
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.VertxOptions
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Log4j2LogDelegateFactory
import io.vertx.micrometer.Label
import io.vertx.micrometer.MicrometerMetricsFactory
import io.vertx.micrometer.MicrometerMetricsOptions
import io.vertx.micrometer.VertxPrometheusOptions
import io.vertx.reactivex.SingleHelper
import io.vertx.reactivex.core.Vertx
import io.vertx.reactivex.ext.jdbc.JDBCClient
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.Callable
import java.util.stream.Collectors
import kotlin.math.max
import kotlin.system.exitProcess
import org.apache.commons.io.FileUtils
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.hazelcast.vrf.VrfStorageTools
import org.cyberix.softwlc.pcrf.vertx.metrics.HazelcastMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.PcrfMeterRegistries
import org.flywaydb.core.Flyway
import org.flywaydb.core.api.Location
import org.flywaydb.core.api.output.MigrateOutput
import org.flywaydb.core.api.output.MigrateResult

@Suppress("MagicNumber")
class PcrfServer {
    companion object {
        /**
         * Reads the file as UTF-8 JSON. When the environmentPrefix system property is set, the
         * object EnvironmentToJsonParser builds for that prefix is deep-merged over it, so its
         * keys win over the file's and nested objects are merged rather than replaced. Throws
         * IOException if the file cannot be read.
         */
        @Throws(IOException::class)
        fun getApplicationConfig(pathToFile: String): JsonObject {
            val mainConfig = JsonObject(
                FileUtils.readFileToString(
                    File(pathToFile),
                    StandardCharsets.UTF_8.name(),
                )
            )
            System.getProperty("environmentPrefix")?.apply {
                mainConfig.mergeIn(EnvironmentToJsonParser.createWithPrefix(this).getJsonObject(), true)
            }
            return mainConfig
        }
    }

    /**
     * Stays "default" unless clustering is on, in which case it becomes the Hazelcast node id once
     * the cluster is up; ManagerVerticles receives it either way.
     */
    private var clusterNodeId = "default"

    private lateinit var logger: Logger
    private lateinit var mainConfig: JsonObject
    private lateinit var vertxOptions: VertxOptions
    private lateinit var coaConfig: JsonObject
    private lateinit var pcrfClient: JDBCClient
    private lateinit var vertx: Vertx

    /**
     * Запускает основной проект
     */

    init {
        // Logging is set up first because Vert.x and Log4j read these system properties when their
        // loggers are created, and every later step logs through logger.
        initLoggers()
        // Written by the first step of the chain and read by the later steps, which only run after
        // it.
        var clusterEnabled = false
        SingleHelper.toSingle<JsonObject> { loadMainConfig().onComplete(it) }.flatMap {

            val micrometerOptions = MicrometerMetricsOptions()
                .setPrometheusOptions(VertxPrometheusOptions().setEnabled(true))
                .addLabels(Label.POOL_NAME)
                .setEnabled(true)
            vertxOptions = VertxOptions().setMetricsOptions(micrometerOptions)
            // The configured worker.pool.size (default 40) is raised to at least 20: a value of 8
            // gives 20, while 64 stays 64.
            vertxOptions.workerPoolSize =
                max(mainConfig.getInteger("worker.pool.size", 40)!!, 20)
            clusterEnabled = mainConfig.getBoolean("cluster.enable", false)!!
            Runtime.getRuntime()
                .addShutdownHook(Thread { logger.error("Cyberix.PCRF stopped") })
            // The cluster flag chooses between hazelcast-cluster.xml and hazelcast-local.xml.
            SingleHelper.toSingle<FileSystemXmlConfig> { loadHazelcastConfig(clusterEnabled).onComplete(it) }
        }.flatMap { hazelcastConfig ->
            vertxOptions.clusterManager = HazelcastClusterManager(hazelcastConfig)
            // Event-bus host and port must be written into vertxOptions here, before the build
            // below reads them.
            ifClusterEnabled(clusterEnabled, hazelcastConfig)
            // Vert.x is built clustered in both modes; only the Hazelcast XML behind the cluster
            // manager differs.
            Vertx.builder()
                .with(vertxOptions)
                .withMetrics(MicrometerMetricsFactory(PcrfMeterRegistries.get()))
                .rxBuildClustered()
        }.flatMap {
            vertx = it

            // A failed CheckerDb future stops the chain here, before any migration runs.
            SingleHelper.toSingle<String> { CheckerDb(vertx, mainConfig).checkConnections().onComplete(it) }
        }.flatMap {
            // Flyway works over blocking JDBC, so the migration runs on a worker thread instead of
            // the event loop.
            vertx.rxExecuteBlocking(Callable<MigrateResult?> {
                try {
                    val pcrfDbConfig =
                        mainConfig.getJsonObject(
                            "sql.pcrf", DbConst.PCRF_DB_DEFAULT
                        )
                    val url = pcrfDbConfig.getString("url")
                    val user = pcrfDbConfig.getString("user")
                    val password = pcrfDbConfig.getString("password")

                    val flyway = Flyway(
                        Flyway.configure()
                            .dataSource(url, user, password)
                            .locations(
                                Location("classpath:db/migrations"),
                                Location("classpath:db/javamigrations")
                            )
                    )

                    val migrateResult = flyway.migrate()

                    if (migrateResult.migrations.isNotEmpty()) {
                        // Descriptions are quoted and comma-joined: migrations described as init
                        // and add vrf are logged as 'init', 'add vrf'.
                        val migrateMessage = migrateResult.migrations.stream()
                            .map(MigrateOutput::description)
                            .collect(Collectors.joining("', '", "'", "'"))
                        logger.info("Flyway migrations executed: " + migrateMessage)
                    } else {
                        logger.info("No database migrations required")
                    }
                    migrateResult
                } catch (e: Throwable) {
                    throw e
                }
            }).toSingle().flatMap {
                // coaConfig must be set before checkAndInsertDefaultVrf, which reads the CoA port
                // and secret from it.
                coaConfig = mainConfig.getJsonObject(
                    "bras.coa", PcrfConst.BRAS_COA_DEFAULT
                )
                // This client serves only the VRF check and is closed by doAfterTerminate once
                // that check ends, whether it succeeded or failed.
                pcrfClient = MySqlClientFactoryVersion2.createShared(
                    vertx,
                    mainConfig.getJsonObject(
                        "sql.pcrf", DbConst.PCRF_DB_DEFAULT
                    ),
                    "sql.pcrf"
                )
                SingleHelper.toSingle<String> { checkAndInsertDefaultVrf(pcrfClient).onComplete(it) }
                    .doAfterTerminate { pcrfClient.close() }
            }
        }.flatMap {
            // The root value produced here is stored into mainConfig as ems.root.domain before
            // ManagerVerticles receives that config.
            ServerUtils.loadRoot(vertx, mainConfig)
        }.flatMap { root ->

            if (clusterEnabled) {
                // Only a clustered start takes the node id from the cluster manager; otherwise
                // clusterNodeId keeps "default".
                clusterNodeId = vertxOptions.clusterManager.nodeId
            }

            mainConfig.put("ems.root.domain", root)
            val manager = ManagerVerticles(vertx, mainConfig, clusterNodeId)
            // The chain completes when initVerticles does; only then are Hazelcast metrics bound
            // and the start logged.
            manager.initVerticles()
        }.subscribe(
            {
                HazelcastMetrics().bindTo(PcrfMeterRegistries.get())
                logger.error("Start Cyberix.PCRF. Version: " + PcrfServer::class.java.getPackage().implementationVersion)
            },
            {
                // Every failing step ends here: the error and the package version are logged and
                // the JVM exits with status 1.
                logger.error("Error: ${it.message} \nStacktrace: ", it)
                logger.error("Start Cyberix.PCRF failed. Version: " + PcrfServer::class.java.getPackage().implementationVersion)
                exitProcess(1)
            }
        )
    }

    private fun initLoggers() {
        // Routes Vert.x's own logging through Log4j2.
        System.setProperty(
            "vertx.logger-delegate-factory-class-name",
            Log4j2LogDelegateFactory::class.java.name
        )

        // A Log4j configuration given by system property or environment variable is kept; the file
        // under /etc/cyberix-pcrf is used only when both are absent.
        if (System.getProperty("log4j.configurationFile") == null &&
            System.getenv("LOG4J_CONFIGURATION_FILE") == null
        ) {
            System.setProperty(
                "log4j.configurationFile",
                "/etc/cyberix-pcrf/log4j.xml"
            )
        }

        // This context selector makes all loggers asynchronous.
        System.setProperty(
            "log4j2.contextSelector",
            "org.apache.logging.log4j.core.async.AsyncLoggerContextSelector"
        )

        // Created last, so the properties set above are in effect for it.
        logger = LogManager.getLogger(PcrfServer::class.java)
    }

    /**
     * Wraps the synchronous read in a Future so it can open the Rx chain, and fills mainConfig for
     * later steps. An unreadable file is logged with its cause, and the future fails with a short
     * message.
     */
    private fun loadMainConfig(): Future<JsonObject> {
        val promise = Promise.promise<JsonObject>()
        try {
            mainConfig = getApplicationConfig("/etc/cyberix-pcrf/cyberix-pcrf.json")
            promise.complete(mainConfig)
        } catch (e: IOException) {
            logger.error(
                "Failed to read main config from " + "/etc/cyberix-pcrf/cyberix-pcrf.json",
                e
            )
            promise.fail(Throwable("failed to read config"))
        }
        return promise.future()
    }

    /**
     * Parses the chosen Hazelcast XML. A missing file or a HazelcastException fails the future
     * after logging, while any other exception propagates out of the call.
     */
    private fun loadHazelcastConfig(clusterEnabled: Boolean): Future<FileSystemXmlConfig> {
        val promise = Promise.promise<FileSystemXmlConfig>()
        val hazelcastConfigFile = File(
            if (clusterEnabled) {
                "/etc/cyberix-pcrf/hazelcast-cluster.xml"
            } else {
                "/etc/cyberix-pcrf/hazelcast-local.xml"
            }
        )
        try {
            val hazelcastConfig = FileSystemXmlConfig(hazelcastConfigFile)
            promise.complete(hazelcastConfig)
        } catch (e: FileNotFoundException) {
            logger.error(
                "Failed to read Hazelcast config from '${hazelcastConfigFile}'. Stop Cyberix.PCRF.",
                e
            )
            promise.fail(Throwable("Failed to read Hazelcast"))
        } catch (e: HazelcastException) {
            promise.fail(Throwable("Failed to read Hazelcast"))
            logger.error(
                "Failed to read Hazelcast config from '${hazelcastConfigFile}'. Stop Cyberix.PCRF.",
                e
            )
        }
        return promise.future()
    }

    /**
     * In cluster mode the event bus is bound to Hazelcast's configured public address and to
     * cluster.eventBusPort. The default port 0 leaves the choice of port to the system. In local
     * mode vertxOptions is left unchanged.
     */
    private fun ifClusterEnabled(
        clusterEnabled: Boolean,
        hazelcastConfig: FileSystemXmlConfig
    ) {
        if (clusterEnabled) {
            val clusterPublicAddress = hazelcastConfig
                .networkConfig.publicAddress
            val eventBusPort = mainConfig.getInteger(
                "cluster.eventBusPort", 0
            )!!
            vertxOptions.eventBusOptions.apply {
                host = clusterPublicAddress
                port = eventBusPort
            }
        }
    }

    /**
     * Looks up the VRF named "1" and, when no row is found, inserts it with the CoA port
     * (remote.coa.port, default 3799) and secret from coaConfig. Completes with an empty string
     * when the row exists or was inserted. A failed query or insert fails the future, as does an
     * exception thrown while setting up the query.
     */
    private fun checkAndInsertDefaultVrf(pcrfClient: JDBCClient): Future<String> {
        val promise = Promise.promise<String>()
        try {
            pcrfClient.rxQueryWithParams(
                "SELECT id FROM vrf WHERE name=?",
                JsonArray().add("1")
            ).subscribe({

                // A null result set counts as not found, the same as zero rows.
                if (it?.results == null || it.results.isEmpty()) {
                    logger.debug("Default VRF not found. Inserting")

                    val port = coaConfig.getInteger("remote.coa.port", 3799)
                    val secret = coaConfig.getString("coa.secret", "testing123")

                    VrfStorageTools.insertVrfInDb(pcrfClient, "1", secret, port)
                        .subscribe(
                            {
                                logger.debug("Default Vrf inserted")
                                promise.complete("")
                            },
                            { tr ->
                                logger.error("Error while insert default VRF", tr)
                                promise.fail(tr)
                            }
                        )
                } else {
                    logger.debug("Default VRF is present in DB")
                    promise.complete("")
                }
            }, { tr ->
                logger.error("Error while searching default VRF", tr)
                promise.fail(tr)
            })
        } catch (e: Throwable) {
            logger.error("Error while checking default VRF")
            promise.fail(e)
        }
        return promise.future()
    }
}
