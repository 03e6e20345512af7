package org.cyberix.softwlc.papaya.openid.client.authorization.dto

import kotlinx.serialization.Serializable

/**
 * @property transactionId String для идентификации сессии
 * @property partNumber Int номер части
 */
@Serializable
data class ResultData(val transactionId: String, val partNumber: Int)
