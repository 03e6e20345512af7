package org.cyberix.softwlc.papaya.openid.client.authorization.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ответ сервиса авторизации.
 *
 * @property authReqId Идентификатор сессии, по которому идет дальнейшее взаимодействие.
 * @property expiresIn Срок действия создаваемой сессии.
 */
@Serializable
data class SIAuthorizeResponse(
    @SerialName("auth_req_id")
    val authReqId: String,
    @SerialName("expires_in")
    val expiresIn: Int,
)
