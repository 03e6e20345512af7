/*
 * Runs the Mobile ID sign-in flow against an identity gateway and reports results to a portal.
 * processMobileIdAuth finds the gateway by discovery, sends a signed authorization request and
 * returns its auth request id. The gateway then calls processNotifyRequest with the outcome, or
 * processOtpNotifyRequest to open an SMS code session that processMobileIdOtpAuth later checks.
 * Steps share state through two Spring caches keyed by the auth request id: one holds the phone
 * number and a notification token, the other the OTP session. Each callback is accepted only if
 * its bearer token matches the token cached when the request was sent.
 */
package org.cyberix.softwlc.papaya.openid

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.reactive.awaitSingle
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.papaya.discovery.OpenIdDiscoveryService
import org.cyberix.softwlc.papaya.jwt.RequestSigner
import org.cyberix.softwlc.papaya.monitoring.CounterMetrics
import org.cyberix.softwlc.papaya.monitoring.ProcessingStatus
import org.cyberix.softwlc.papaya.openid.client.authorization.dto.OtpSession
import org.cyberix.softwlc.papaya.openid.client.authorization.dto.ResponseType
import org.cyberix.softwlc.papaya.openid.client.authorization.dto.SIAuthorizeIdgwOtpResponse
import org.cyberix.softwlc.papaya.openid.client.authorization.dto.SIAuthorizeNotifyRequest
import org.cyberix.softwlc.papaya.openid.client.authorization.dto.SIAuthorizeOtpNotifyRequest
import org.cyberix.softwlc.papaya.openid.client.authorization.dto.SIAuthorizeRequest
import org.cyberix.softwlc.papaya.openid.client.authorization.dto.SIAuthorizeResponse
import org.cyberix.softwlc.papaya.openid.client.authorization.dto.exceptions.OtpAuthException
import org.cyberix.softwlc.papaya.openid.client.authorization.dto.Scope
import org.cyberix.softwlc.papaya.openid.client.authorization.feign.OpenIdAuthorizationClient
import org.cyberix.softwlc.papaya.openid.configuration.OpenIdConfiguration
import org.cyberix.softwlc.papaya.portal.PortalService
import org.cyberix.softwlc.papaya.portal.dto.AuthenticationStatus
import org.cyberix.softwlc.papaya.portal.dto.MobileIDAuthenticationRequest
import org.cyberix.softwlc.papaya.portal.dto.SmsCodeCheckRequest
import org.cyberix.softwlc.papaya.portal.dto.SmsCodeCheckStatus
import org.cyberix.softwlc.papaya.utils.extensions.ResultComposeExtension

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.cache.Cache
import org.springframework.cache.CacheManager
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.stereotype.Service
import org.springframework.web.reactive.function.server.ServerRequest
import org.springframework.web.reactive.function.server.ServerResponse
import org.springframework.web.reactive.function.server.bodyToMono
import org.springframework.web.reactive.function.server.bodyValueAndAwait
import org.springframework.web.reactive.function.server.buildAndAwait
import org.springframework.web.reactive.function.server.json
import org.springframework.web.server.ResponseStatusException

/**
 * Gateway calls are wrapped in withContext on the injected dispatcher, which is Dispatchers.IO
 * unless another is passed.
 */
@Service
class OpenIdAuthorizationService(private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
                                 @Autowired internal val openIdAuthorizationClient: OpenIdAuthorizationClient,
                                 @Autowired val openIdConfigurationProperties: OpenIdConfiguration,
                                 @Autowired val portalService: PortalService,
                                 @Autowired val requestSigner: RequestSigner,
                                 @Autowired val openIdDiscoveryService: OpenIdDiscoveryService,
                                 @Autowired val openIdConfigurationService: OpenIdConfigurationService,
                                 @Autowired val cacheManager: CacheManager,
                                 @Autowired val counterMetrics: CounterMetrics) {

    internal val logger: Logger = LogManager.getLogger(OpenIdAuthorizationService::class.java)

    /**
     * Cache.getCache returns null for an unknown name, so the !! makes construction fail when
     * either named cache is not configured. This cache holds two entries per auth request: the
     * phone under the bare id and the notification token under "notify-token:" plus the id.
     */
    private val openIdAuthCache: Cache = cacheManager.getCache("openid-auth")!!
    private val otpAuthCache: Cache = cacheManager.getCache("openid-otp-auth")!!

    /**
     * Отправка запроса на авторизацию в шлюз
     */
    suspend fun performAuthRequest(siAuthorizeUri: String, phoneNumber: String, clientId: String): Result<SIAuthorizeResponse> =
        withContext(dispatcher) {
            // runCatching turns any thrown exception into a failed Result, so callers branch on
            // the Result rather than catching.
            return@withContext runCatching {
                // The same space-separated scope string goes both inside the signed request and in
                // the plain form field.
                val scope = "${Scope.OPENID.value} ${Scope.MC_AUTHN.value}"

                // buildAuthRequest creates a fresh random nonce and notification token on every
                // call, so each attempt has its own token.
                val request = buildAuthRequest(phoneNumber, siAuthorizeUri, clientId, scope)

                // The request object is signed and serialized to its compact JWS string, then sent
                // as the "request" form parameter.
                val requestToken = requestSigner.getJws(request).serialize()

                val baseUrl = URI.create(siAuthorizeUri)

                val formParams = mapOf(
                        "response_type" to ResponseType.MC_SI_ASYNC_CODE.value,
                        "client_id" to clientId,
                        "scope" to scope,
                        "request" to requestToken
                )

                counterMetrics.incrementIDGWRequests()
                // also returns the gateway response unchanged while storing the notification token
                // under its auth request id. isNotifySenderValid reads this entry later to check
                // the callback's Authorization header.
                openIdAuthorizationClient.authorize(baseUrl, formParams).also {
                    openIdAuthCache.put("notify-token:${it.authReqId}", request.clientNotificationToken)
                }
            }.onSuccess {
                counterMetrics.incrementIDGWResponses(HttpStatus.OK.value().toString())
                logger.debug("Successfully sent auth request with phone $phoneNumber. Auth request id ${it.authReqId}")
            }.onFailure {
                // Only ResponseStatusException carries an HTTP status to count. Other failures are
                // logged but add no response metric.
                if (it is ResponseStatusException) {
                    counterMetrics.incrementIDGWResponses(it.status.value().toString())
                }
                logger.error("Error while sending auth request to MobileID platform ${it.localizedMessage}")
            }
        }

    /**
     * Отправка OTP-кода на шлюз
     */
    suspend fun performOtpAuthRequest(otpAuthURI: URI, otpCode: String, transactionId: String): Result<SIAuthorizeIdgwOtpResponse> =
        withContext(dispatcher) {
            return@withContext runCatching {
                val formParams = mapOf("otpCode" to otpCode, "transactionId" to transactionId)
                counterMetrics.incrementIDGWOtpRequests()
                openIdAuthorizationClient.otpAuthorize(otpAuthURI, formParams)
            }.onSuccess {
                counterMetrics.incrementIDGWOTPResponses(HttpStatus.OK.value().toString())
                logger.debug("Successfully sent OTP auth request with transaction id: $transactionId")
            }.onFailure {
                // Both exception types carry a status for the OTP response counter. Any other
                // failure is only logged.
                if (it is OtpAuthException) {
                    counterMetrics.incrementIDGWOTPResponses(it.status.value().toString())
                } else if (it is ResponseStatusException) {
                    counterMetrics.incrementIDGWOTPResponses(it.status.value().toString())
                }
                logger.error("Error while sending auth request to MobileID platform ${it.localizedMessage}")
            }
        }

    /**
     * Прием колбэков от шлюза
     */
    suspend fun processNotifyRequest(request: ServerRequest): ServerResponse {
        // Callback flow: parse the body, check the sender's token, look up the phone, then forward
        // authenticated or failed to the portal.
        val requestBody = request.bodyToMono<SIAuthorizeNotifyRequest>().awaitSingle()

        val authReqId = requestBody.authReqId
        // A missing cached token or a mismatched header gives 401 before the portal is contacted.
        if (!isNotifySenderValid(request, authReqId)) {
            logger.warn("Notify with request id $authReqId has no valid notification token")
            return ServerResponse.status(HttpStatus.UNAUTHORIZED).buildAndAwait()
        }
        // The phone entry is written by processMobileIdAuth only after performAuthRequest returns,
        // so it may be null here. The portal is still called with a null phone.
        val phoneNumber = openIdAuthCache.get(authReqId, String::class.java)
        logger.info("Received notify with request id $authReqId. Phone ${phoneNumber ?: "not found in cache"}")

        // Any non-null error field counts as failure. Otherwise the callback is treated as
        // authenticated.
        if (requestBody.error != null) {
            logger.error("User not authorized because of: ${requestBody.error}:${requestBody.errorDescription}")
            portalService.sendStatus(authReqId, phoneNumber, AuthenticationStatus.failed)
        } else {
            portalService.sendStatus(authReqId, phoneNumber, AuthenticationStatus.authenticated)
        }
        return ServerResponse.ok().buildAndAwait()
    }

    /**
     * Прием сессии для авторизации по ОТП от шлюза
     */
    suspend fun processOtpNotifyRequest(request: ServerRequest): ServerResponse {
        val requestBody = request.bodyToMono<SIAuthorizeOtpNotifyRequest>().awaitSingle()
        val otpSession = requestBody.otpSession
        val authReqId = otpSession.authReqId
        // Same token check as processNotifyRequest, keyed by the id inside the OTP session.
        if (!isNotifySenderValid(request, authReqId)) {
            logger.warn("OTP notify with request id $authReqId has no valid notification token")
            return ServerResponse.status(HttpStatus.UNAUTHORIZED).buildAndAwait()
        }
        val phoneNumber = openIdAuthCache.get(authReqId, String::class.java)
        logger.info("Received OTP notify with request id $authReqId. Phone ${phoneNumber ?: "not found in cache"}")

        if (phoneNumber == null) {
            logger.warn("Phone number for $authReqId not found in cache. Sending start OTP auth anyway")
        }
        // The OTP session is cached only when the portal accepts the start. If it is not accepted,
        // a later code check finds no session and reports failed. The gateway gets 200 either way.
        val otpStatusCheckResult = portalService.startOtp(authReqId, phoneNumber)
        if (otpStatusCheckResult.isSuccess) {
            otpAuthCache.put(authReqId, otpSession)
        }
        return ServerResponse.ok().buildAndAwait()
    }

    /**
     * Авторизация абонента
     */
    suspend fun processMobileIdAuth(request: ServerRequest): ServerResponse {
        val body = request.bodyToMono<MobileIDAuthenticationRequest>().awaitSingle()
        val phoneNumber = body.phoneNumber

        logger.info("Received auth request for phone $phoneNumber")
        counterMetrics.incrementAuthenticationRequests()
        val authResponse = with(ResultComposeExtension) {
            // Discovery result feeds the configuration lookup, which feeds performAuthRequest. A
            // failure at any stage carries through to authResponse.
            openIdDiscoveryService.performDiscovery(phoneNumber).composeSuspend { discoveryResponseBody ->
                val discoveryLink = discoveryResponseBody.apis.operatorId.link.first {
                    it.rel == "openid-configuration"
                }

                openIdConfigurationService.findOpenIdConfiguration(discoveryLink.href)
                        .composeSuspend { openIdConfiguration ->
                            performAuthRequest(
                                openIdConfiguration.siAuthorizationEndpoint,
                                phoneNumber,
                                discoveryResponseBody.clientId
                            )
                        }

            }
        }
        // Any failure in the chain gives a 500 with a JSON content type and no body, and is
        // counted as failed.
        if (authResponse.isFailure) {
            counterMetrics.incrementProcessingStatuses(ProcessingStatus.failed.name)
            return ServerResponse.status(HttpStatus.INTERNAL_SERVER_ERROR.value()).json().buildAndAwait()
        }
        // Cannot throw here, because the failure case returned above.
        val authResponseBody = authResponse.getOrThrow()

        logger.info("Auth success for $phoneNumber. Waiting for auth notification")
        // Stored so that callbacks and the OTP check can log and forward the phone for this auth
        // request id.
        openIdAuthCache.put(authResponseBody.authReqId, phoneNumber)
        counterMetrics.incrementProcessingStatuses(ProcessingStatus.success.name)
        // Json.encodeToString on a String gives a quoted JSON string; for example, an id abc is
        // sent as "abc" with the quotes.
        return ServerResponse.ok().json().bodyValueAndAwait(Json.encodeToString(authResponseBody.authReqId))
    }

    /**
     * Авторизация абонента по ОТП
     */
    suspend fun processMobileIdOtpAuth(request: ServerRequest): ServerResponse {
        val body = request.bodyToMono<SmsCodeCheckRequest>().awaitSingle()
        val smsCode = body.smsCode
        val authReqId = body.authReqId

        // The OTP session exists only after a successful processOtpNotifyRequest for this id, and
        // after no eviction below.
        val otpSession = otpAuthCache.get(authReqId, OtpSession::class.java)
        val phoneNumber = openIdAuthCache.get(authReqId, String::class.java)
        logger.info("Received sms code from portal service. Phone ${phoneNumber?:"not found in cache"}")

        val status = when {
            // With no session, the gateway is never called and the code is reported as failed.
            otpSession == null -> {
                logger.error("OTP session not found for $authReqId")
                SmsCodeCheckStatus.failed
            }

            else -> {
                if (phoneNumber == null) {
                    logger.warn("OTP session found but phone not found in cache by $authReqId. Proceed anyway")
                }


                // The code goes to the session's own verification URL together with the
                // transaction id the gateway gave with the session.
                performOtpAuthRequest(
                    URI.create(otpSession.verificationUrl),
                    smsCode,
                    otpSession.transactionId
                ).fold( {
                        SmsCodeCheckStatus.correct
                    }, { exception ->
                    when (exception) {
                        is OtpAuthException -> {
                            SmsCodeCheckStatus.parseByErrorCode(exception.code)
                        }
                        else -> {
                            SmsCodeCheckStatus.failed
                        }
                    }
                })
            }
        }
        logger.info("SMS status is ${status.name} for $authReqId${phoneNumber?.let { " : $it"}?: ""}")
        // These two statuses end the flow by dropping the session and the phone entry. Any other
        // status leaves both in place, so another code for the same id still finds its session.
        if (status == SmsCodeCheckStatus.limit_reached || status == SmsCodeCheckStatus.failed) {
            otpAuthCache.evict(authReqId)
            openIdAuthCache.evict(authReqId)
        }
        // The HTTP status is 200 for every outcome; the portal reads the result from the quoted
        // status name in the body.
        return ServerResponse.ok().json().bodyValueAndAwait(Json.encodeToString(status.name))
    }

    /**
     * Returns false when no token was cached for the id.
     */
    private fun isNotifySenderValid(request: ServerRequest, authReqId: String): Boolean {
        val expected = openIdAuthCache.get("notify-token:$authReqId", String::class.java) ?: return false
        // A missing Authorization header yields null and so fails the match. Only exactly "Bearer
        // " followed by the cached token passes.
        return request.headers().firstHeader(HttpHeaders.AUTHORIZATION) == "Bearer $expected"
    }

    /**
     * Построение запроса на авторизацию
     */
    private fun buildAuthRequest(phoneNumber: String, siAuthorizeUri: String, clientId: String, scope: String): SIAuthorizeRequest =
            SIAuthorizeRequest(responseType = ResponseType.MC_SI_ASYNC_CODE.value,
                    clientId = clientId, scope = scope, version = openIdConfigurationProperties.version,
                    nonce = UUID.randomUUID().toString(), acrValues = openIdConfigurationProperties.acrValue,
                    iss = clientId, aud = siAuthorizeUri, clientNotificationToken = UUID.randomUUID().toString(),
                    notificationUri = openIdConfigurationProperties.notificationUri).apply {
                // The hint is URL-encoded, so phone 79001234567 becomes "MSISDN%3A79001234567",
                // and a leading plus sign would become %2B.
                this.loginHint = URLEncoder.encode("MSISDN:$phoneNumber", StandardCharsets.UTF_8.toString())
            }
}
