/*
 * Defines authorization response types, each mapped to its string form in value.
 */
package org.cyberix.softwlc.papaya.openid.client.authorization.dto

/**
 * Типы ответов авторизации
 */
enum class ResponseType(val value: String) {
    MC_SI_ASYNC_CODE("mc_si_async_code"),
}
