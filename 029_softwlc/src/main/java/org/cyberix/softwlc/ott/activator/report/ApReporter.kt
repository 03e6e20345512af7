/*
 * Writes one semicolon-separated row per event to the logger named by CSV_LOG, with fields in
 * CSV_HEADER order: time, MAC, device type, serial, version, reporter, code and message. Each
 * method tags its row with the side that reported it and picks the log level. clearText keeps free
 * text from splitting a row.
 */
package org.cyberix.softwlc.ott.activator.report

import java.time.OffsetDateTime

import org.cyberix.softwlc.ott.activator.EmptyResponse
import org.cyberix.softwlc.ott.activator.OttRequest
import org.cyberix.softwlc.ott.activator.RegisterApRequest
import org.cyberix.softwlc.ott.activator.ReportApRequest
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ApReporter {
    companion object {
        private val logger: Logger = LoggerFactory.getLogger(CSV_LOG)
        private val applyLogger = LoggerFactory.getLogger(ApReporter::class.java)
    }

    fun reportAp(request: ReportApRequest): EmptyResponse {
        // parse only supplies the message text; the row logs request.error itself, so code 42
        // appears as 42 next to 'Unknown error'.
        val errorCode = ApErrorCode.parse(request.error)
        val currentDate = OffsetDateTime.now()
        val msg = clearText(errorCode.msg)
        val version = clearText(request.swVersion)

        logger.info(
                "$currentDate;${request.mac};${request.deviceType};${request.serial};$version;${ErrorReporter.AP};${request.error};$msg;")
        applyLogger.debug(request.toString())
        return EmptyResponse.NoContent
    }

    /**
     * msg has no default, so a caller that wants to keep the default 300 must pass msg by name.
     */
    fun reportEms(request: RegisterApRequest, error: Int? = 300, msg: String?) {
        val currentDate = OffsetDateTime.now()
        val clText = clearText(msg)
        val version = clearText(request.swVersion)
        logger.error("$currentDate;${request.mac};${request.deviceType};${request.serial};$version;${ErrorReporter.EMS};$error;$clText;")
    }

    fun reportEmsLogInfo(request: RegisterApRequest, code: Int?, msg: String?) {
        val currentDate = OffsetDateTime.now()
        val clText = clearText(msg)
        val version = clearText(request.swVersion)
        logger.info("$currentDate;${request.mac};${request.deviceType};${request.serial};$version;${ErrorReporter.EMS};$code;$clText;")
    }

    fun reportSa(request: OttRequest, error: Int? = 500, msg: String?) {
        val currentDate = OffsetDateTime.now()
        val clText = clearText(msg)
        if (request is RegisterApRequest) {
            val version = clearText(request.swVersion)
            logger.info("$currentDate;${request.mac};${request.deviceType};${request.serial};$version;${ErrorReporter.SA};$error;$clText;")
        } else {
            logger.error("$currentDate;unknown;unknown;unknown;unknown;${ErrorReporter.SA};$error;$clText;")
        }
    }

    // Replaces CSV separators and line breaks so a message stays in one field
    fun clearText(msg: String?) = msg?.replace(Regex("([;\n])+"),",")
}
