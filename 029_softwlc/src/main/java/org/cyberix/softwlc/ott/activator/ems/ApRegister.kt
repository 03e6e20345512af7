/*
 * Handles an access point registration. registerAp first calls validVersion against the
 * factory-firmware config and answers code 4025 with an upgrade path when the device must be
 * reflashed. Otherwise it maps the device type to an EMS type, gets a password from paulClient and
 * a link from emsClient, and attaches the password to a RegisterApResponse result. Each outcome,
 * including connection failures turned into 500 responses, is passed to the ApReporter.
 */
package org.cyberix.softwlc.ott.activator.ems

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import io.ktor.http.HttpStatusCode
import io.micrometer.core.instrument.Counter
import java.net.ConnectException
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Scanner
import org.cyberix.softwlc.ott.activator.EmptyResponse
import org.cyberix.softwlc.ott.activator.IpSecActivatorGroup
import org.cyberix.softwlc.ott.activator.OttJsonResponse
import org.cyberix.softwlc.ott.activator.OttPlaintextResponse
import org.cyberix.softwlc.ott.activator.OttResponse
import org.cyberix.softwlc.ott.activator.RegisterApRequest
import org.cyberix.softwlc.ott.activator.RegisterApResponse
import org.cyberix.softwlc.ott.activator.appMicrometerRegistry
import org.cyberix.softwlc.ott.activator.report.ApReporter
import org.cyberix.softwlc.ott.activator.version.IVersionParser
import org.slf4j.LoggerFactory

class ApRegister(
    val config: Config,
    private val fems: Config,
    private val ffw: Config,
    private val paulClient: PaulClient,
    private val emsClient: EmsClient,
    private val reporter: ApReporter
) {
    /**
     * Built once from the ipsec-activator section and attached to upgrade and error responses. If
     * that section is missing, getConfig throws during construction.
     */
    private val ipsecActConfig: IpSecActivatorGroup

    companion object {
        private val logger = LoggerFactory.getLogger(ApRegister::class.java)
    }

    init {
        ipsecActConfig = IpSecActivatorGroup(config.getConfig("ipsec-activator"))
    }

    /**
     * Incremented before each paulClient call, so it counts attempts, failed ones included.
     */
    private val paulRequestCounter = Counter
        .builder("paul.request.count")
        .description("Count of requests to paul")
        .register(appMicrometerRegistry)

    private val paulRequestErrorCounter = Counter
        .builder("paul.request.error.count")
        .description("Count of paul request errors")
        .register(appMicrometerRegistry)

    suspend fun registerAp(request: RegisterApRequest): OttResponse {
        // Micrometer returns the counter already registered under the same name and deviceType
        // tag, so repeated calls add to one count per device type.
        val firmwareUpdateCounter = Counter
            .builder("firmware.update.counter")
            .description("Count of outdated firmware APs")
            .tags("deviceType", request.deviceType)
            .register(appMicrometerRegistry)

        // An incompatible version ends registration here with code 4025, the upgrade path, the
        // IPsec activator settings and the certificate-check flag, and is reported through
        // reportSa.
        validVersion(request).let { (compatible, fwPath) ->
            if (!compatible) {
                val ret = RegisterApResponse(
                    code = 4025,
                    msg = "/ott/upgrade/${fwPath}"
                )
                ret.ipsecActivator = ipsecActConfig
                ret.fwCheckCrt = config.getBoolean("server.https.clients.fwCheckCrt")
                reporter.reportSa(
                    request, 4025,
                    "Unsupported software version. Upgrade to /ott/upgrade/${fwPath}"
                )
                firmwareUpdateCounter.increment()
                return ret
            }
        }

        // The quotes make Typesafe Config read the device type as one key, even when the type
        // contains dots.
        val deviceType = "\"" + request.deviceType + "\""
        // This call sits outside both try blocks, so a device type missing from fems throws a
        // ConfigException to the caller.
        val emsType = fems.getString(deviceType)
        try {
            // The inner try turns every paulClient exception into a 500 response, so the outer
            // catch only sees a ConnectException from generateLink.
            val paulGenPass = try {
                paulRequestCounter.run { increment() }
                paulClient.generatePassword(request.mac.value, emsType)
            } catch (e: ConnectException) {
                paulRequestErrorCounter.run { increment() }
                logger.error("SA/Paul connection exception: ${e.message}")
                val ret = RegisterApResponse(
                    code = HttpStatusCode.InternalServerError.value,
                    msg = "SA/Paul connection exception"
                )
                ret.ipsecActivator = ipsecActConfig
                reporter.reportEms(request, ret.code, ret.msg)
                return ret
            } catch (e: Exception) {
                paulRequestErrorCounter.run { increment() }
                logger.error("SA/Paul exception: ${e.message}")
                val ret = RegisterApResponse(
                    code = HttpStatusCode.InternalServerError.value,
                    msg = e.message
                )
                ret.ipsecActivator = ipsecActConfig
                reporter.reportEms(request, ret.code, ret.msg)
                return ret
            }

            // A null result is answered with EmptyResponse.NoContent and reported with that code
            // and description.
            val ret = emsClient.generateLink(request, emsType)
            return when (ret) {
                null -> {
                    reporter.reportEms(request, EmptyResponse.NoContent.code.value, EmptyResponse.NoContent.code.description)
                    EmptyResponse.NoContent
                }
                is RegisterApResponse -> {
                    ret.systemGroup = paulGenPass
                    reporter.reportEmsLogInfo(request, ret.code, ret.msg)
                    ret
                }
                is EmptyResponse -> {
                    reporter.reportEmsLogInfo(request, ret.code.value, ret.code.description)
                    ret
                }
                is OttJsonResponse -> {
                    reporter.reportEmsLogInfo(request, ret.code, ret.msg)
                    ret
                }
                is OttPlaintextResponse -> {
                    reporter.reportEmsLogInfo(request, HttpStatusCode.OK.value, ret.content)
                    ret
                }
            }
        } catch (e: ConnectException) {
            logger.error("SA/EMS connection exception: ${e.message}")
            val ret = RegisterApResponse(
                code = HttpStatusCode.InternalServerError.value,
                msg = "SA/EMS connection exception"
            )
            ret.ipsecActivator = ipsecActConfig
            reporter.reportEms(request, ret.code, ret.msg)
            return ret
        }
    }

    /**
     * Returns whether the device may register and, if it may not, the firmware file to upgrade to.
     * Every configuration or lookup problem returns (true, null), so the device is let through.
     */
    fun validVersion(request: RegisterApRequest): Pair<Boolean, String?> {
        val deviceType = "\"" + request.deviceType + "\""
        try {
            // Downgrade enforcement is on unless the config explicitly sets it to false.
            val downgrade = if (ffw.hasPath("downgrade")) ffw.getBoolean("downgrade") else true
            val min = if (ffw.hasPath("$deviceType.min")) ffw.getString("$deviceType.min") else null
            val file = if (ffw.hasPath("$deviceType.file")) ffw.getString("$deviceType.file") else null
            logger.debug("OTT FW of $deviceType: min version $min, file $file")
            val parser = IVersionParser.createByType(request.deviceType)

            if (min != null && parser.contains(min)) {
                if (file == null) {
                    logger.error("File path not found. Please, check factory-fw.conf")
                    return Pair(true, null)
                }
                // An upgrade is demanded only if the file exists in the firmware directory.
                val path = Paths.get("/var/lib/cyberix-wifi-sa/firmware", file)
                if (!Files.exists(path)) {
                    logger.debug("File $path not found. Please, check factory-fw.conf and load all FW files")
                    return Pair(true, null)
                }
                if (!parser.contains(request.swVersion)) {
                    logger.error("Invalid minimal version found (${request.swVersion})")
                    return Pair(true, null)
                }

                val pActual = parser.find(request.swVersion)
                logger.debug("Actual FW: $pActual found at ${request.swVersion}")
                val pMin = parser.find(min)
                logger.debug("Target FW: $pMin found at $min")

                // Versions are split on dots and dashes and compared number by number. For
                // example, min 1.20.3 against actual 1.19.7 stops at 20 > 19 and asks for an
                // upgrade. A non-numeric part ends the comparison.
                val sM = Scanner(pMin).useDelimiter("[.-]")
                val sA = Scanner(pActual).useDelimiter("[.-]")
                while (sM.hasNextInt() && sA.hasNextInt()) {
                    val vM = sM.nextInt()
                    val vA = sA.nextInt()
                    if (vM > vA) {
                        logger.debug("Device: ${request.mac} has deprecated version ${request.swVersion} and should be upgrade to $min with $file")
                        return Pair(false, file)
                    } else if (vM < vA) {
                        logger.debug("Device: ${request.mac} has higher version ${request.swVersion}, min $min. Allow downgrade $downgrade")
                        // A newer device is sent to the minimum file only when downgrade is true.
                        // For example, actual 2.0 against min 1.9 with the default setting gives
                        // (false, file).
                        return Pair(!downgrade, file)
                    }
                }
                // The minimum still has numeric parts left, as with min 1.20.3 against actual
                // 1.20, so the shorter actual version counts as older.
                if (sM.hasNextInt()) {
                    logger.debug("Device: ${request.mac} has deprecated version ${request.swVersion} and should be upgrade to $min with $file")
                    return Pair(false, file)
                }

                logger.debug("Device: ${request.mac} has version ${request.swVersion}, min $min")
                return Pair(true, null)
            }
            // Reached when no minimum is configured or the parser finds no version in it.
            logger.error("Invalid minimal version found ($min). Please, check factory-fw.conf")
            return Pair(true, null)
        } catch (e: ConfigException) {
            logger.error("Can't get FW info of $deviceType. Please, check factory-fw.conf")
            return Pair(true, null)
        }
    }
}
