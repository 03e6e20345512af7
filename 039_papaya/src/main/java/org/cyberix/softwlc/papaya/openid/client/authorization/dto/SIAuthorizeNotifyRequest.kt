package org.cyberix.softwlc.papaya.openid.client.authorization.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Колбэк шлюза с результатом авторизации.
 *
 * @property authReqId Идентификатор сессии из ответа на запрос авторизации.
 * @property error Код ошибки, если абонент не авторизован.
 * @property errorDescription Описание ошибки.
 */
@Serializable
data class SIAuthorizeNotifyRequest(
    @SerialName("auth_req_id")
    val authReqId: String,
    @SerialName("error")
    val error: String? = null,
    @SerialName("error_description")
    val errorDescription: String? = null,
)
