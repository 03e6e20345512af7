/*
 * Sorts accounting messages by status into a create batch and an update batch, then posts each
 * non-empty batch to an HTTP endpoint. For stop records it fills in a missing stop time and the
 * session duration before validation. Each request carries a SHA-256 hex token built from the
 * current epoch second, the batch and the configured app token. Send errors are logged and turned
 * into a null result, so one batch never throws into the other.
 */
package org.cyberix.softwlc.mcd.service

import io.ktor.client.HttpClient
import io.ktor.client.statement.HttpResponse

import java.time.Instant
import java.time.OffsetDateTime

import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

import org.apache.commons.codec.digest.DigestUtils
import org.apache.logging.log4j.kotlin.Logging
import org.cyberix.softwlc.mcd.common.AcctStatus
import org.cyberix.softwlc.mcd.common.McdBody
import org.cyberix.softwlc.mcd.common.McdMessage
import org.cyberix.softwlc.mcd.http.client.McdApi
import org.cyberix.softwlc.mcd.http.client.McdClient
import org.cyberix.softwlc.mcd.utils.AppConfigHolder
import org.cyberix.softwlc.mcd.utils.Utils

object McdService : Logging {
    /**
     * Both settings are read once, when the object is first used, and shared by every call.
     */
    private val appToken = Utils.getStringOrDefault(AppConfigHolder.config, "appToken", "")
    private val baseUrl = Utils.getStringOrDefault(AppConfigHolder.config, "baseUrl", "http://localhost:5555")

    suspend fun proceedEvents(list: Collection<McdMessage>) {
        val create = mutableListOf<McdBody>()
        val update = mutableListOf<McdBody>()

        list.forEach { message ->
            var added = false
            val mcdBody = McdBody(message)

            when {
                // START or INTERIM records that fail validateCreate fall through to the STOP
                // check, which does not match, so they are dropped.
                mcdBody.validateCreate() && (message.acctStatus == AcctStatus.START.code) -> {
                    added = create.add(mcdBody)
                }
                mcdBody.validateCreate() && (message.acctStatus == AcctStatus.INTERIM.code) -> {
                    added = create.add(mcdBody)
                }
                (message.acctStatus == AcctStatus.STOP.code) -> {
                    // With no session start nothing is filled in, and validateUpdate alone
                    // decides.
                    val sessionStartTime = mcdBody.sessionStart
                    if (sessionStartTime != null) {
                        val nowSeconds = OffsetDateTime.now().toEpochSecond()
                        // A missing stop time becomes now: start 1000 and now 1600 give
                        // sessionStop 1600 and sessionTime 600.
                        val sessionStopTime = mcdBody.sessionStop ?: nowSeconds
                        mcdBody.sessionStop = sessionStopTime
                        mcdBody.sessionTime = sessionStopTime - sessionStartTime
                    }
                    if (mcdBody.validateUpdate()) {
                        added = update.add(mcdBody)
                    }
                }
            }
            // Records that match no branch or fail validation are only logged and never sent.
            if (!added) {
                logger.debug("Drop at status processing: $message")
            }
        }

        // The two batches are sent in parallel, and this call returns once both have finished.
        supervisorScope {
            launch {
                proceed(create,"sessionCreate", baseUrl, appToken)
            }
            launch {
                proceed(update, "sessionUpdate",  baseUrl, appToken)
            }
        }
    }

    suspend fun proceed(
        mcdBodyList: Collection<McdBody>,
        command: String,
        baseUrl: String,
        appToken: String
    ): HttpResponse? {
        if (mcdBodyList.isEmpty()) {
            return null
        }
        return kotlin.runCatching {
            val ts = Instant.now().epochSecond
            // The token depends on the send second, so it is computed fresh for each request.
            val xToken = DigestUtils.sha256Hex(Utils.getEventCleartext(ts, mcdBodyList, appToken))
            sendRequest(command, McdClient.mcdClient, mcdBodyList, baseUrl, xToken)
        }.onFailure {
            logger.error("Error while send request", it)
        }.getOrNull()
    }

    private suspend fun sendRequest(
        command: String,
        client: HttpClient,
        payload: Collection<McdBody>,
        baseUrl: String,
        xAuthToken: String
    ): HttpResponse? {
        logger.debug(
            "Send $command, url $baseUrl, payload $payload"
        )

        // The command string must match exactly; any other value sends nothing and returns null.
        return when (command) {
            "sessionCreate" -> McdApi.sessionCreate(client, baseUrl, payload, xAuthToken)
            "sessionUpdate" -> McdApi.sessionUpdate(client, baseUrl, payload, xAuthToken)
            else -> {
                logger.debug("Unsupported command: $command")
                null
            }
        }
    }
}
