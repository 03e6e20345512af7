package org.cyberix.softwlc.papaya.openid.client.authorization.dto

/**
 * Настройки, задающие правила авторизации и получения сессии.
 *
 * @property OPENID Параметр OpenID-авторизации, по которому провайдер
 * определяет принадлежность запросу к OpenID-авторизации.
 * @property MC_AUTHN Параметр, активирующий двухфакторную авторизации с помощью
 * одноразовых паролей (OTP).
 * @property MC_AUTHZ Параметр для получения авторизованной сессии по OTP.
 */
enum class Scope(val value: String) {
    /**
     * The value string, not the constant name, holds the scope token; the two differ in case.
     */
    OPENID("openid"),
    MC_AUTHN("mc_authn"),
    MC_AUTHZ("mc_authz")
}
