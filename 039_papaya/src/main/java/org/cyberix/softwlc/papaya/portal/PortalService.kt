package org.cyberix.softwlc.papaya.portal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.papaya.monitoring.CounterMetrics
import org.cyberix.softwlc.papaya.portal.dto.AuthenticationRequest
import org.cyberix.softwlc.papaya.portal.dto.AuthenticationStatus
import org.cyberix.softwlc.papaya.portal.dto.SmsAuthenticationRequest
import org.cyberix.softwlc.papaya.portal.feign.PortalClient
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.ResponseEntity
import org.springframework.stereotype.Service

/**
 * Класс для отправки статусов пользователей на сервис портала
 */
@Service
class PortalService(
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    @Autowired
    private val portalClient: PortalClient,
    @Autowired
    val counterMetrics: CounterMetrics,
) {
    private val logger: Logger = LogManager.getLogger(PortalService::class.java)

    /**
     * Метод для передачи статуса аутентификации на портал
     *
     * @param authReqId Идентификатор аутентификации
     * @param phoneNumber Номер телефона
     * @param status Статус аутентификации
     *
     * @return Статус результата передачи на портал
     */
    suspend fun sendStatus(
        authReqId: String,
        phoneNumber: String?,
        status: AuthenticationStatus,
    ): Result<ResponseEntity<String>> =
        withContext(dispatcher) {
            // Any exception from the metric or the client call, including the error decoder's
            // ResponseStatusException, ends up in the returned Result instead of propagating.
            runCatching {
                // The counter is increased before the call, so it counts attempts, including ones
                // that fail.
                counterMetrics.incrementAuthenticationStatuses(status.name)
                portalClient.sendStatus(AuthenticationRequest(authReqId = authReqId, authenticationStatus = status))
            }.onSuccess {
                logger.debug(
                    "Successfully send status ${status.name} for user. Phone ${phoneNumber ?: "not found in cache"}",
                )
            }.onFailure {
                // Only the exception message is logged, not the stack trace; a null phone number
                // is logged as not found in cache.
                logger.error(
                    "Can't send status ${status.name} on user. Phone ${phoneNumber
                        ?: "not found in cache"}. Details: ${it.message}",
                )
            }
        }

    /**
     * Метод для передачи информации в СБОП о необходимости авторизоваться с помощью номера телефона (сообщение)
     * и одноразового кода
     *
     * @param authReqId Идентификатор аутентификации
     * @param phoneNumber Номер телефона
     *
     * @return Статус результата передачи на портал
     */
    suspend fun startOtp(
        authReqId: String,
        phoneNumber: String?,
    ): Result<ResponseEntity<String>> =
        withContext(dispatcher) {
            // Failures stay inside the Result, so callers must check it; no exception leaves this
            // method.
            runCatching {
                // Unlike sendStatus, no counter is increased here, and the phone number is used
                // only in the log.
                portalClient.startOtp(SmsAuthenticationRequest(authReqId))
            }.onSuccess {
                logger.debug(
                    "Successfully start OTP mode for user. Phone ${phoneNumber ?: "not found in cache"}",
                )
            }.onFailure {
                logger.error(
                    "Can't start OTP mode for user. Phone ${phoneNumber ?: "not found in cache"}. " +
                        "Details: ${it.message}",
                )
            }
        }
}
