package org.cyberix.softwlc.papaya.openid.configuration

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration

/**
 * Конфигурация openid-плагина
 */
@Configuration
@ConfigurationProperties(prefix = "openid")
class OpenIdConfiguration {
    /**
     * Срок кэширования информации конфигорации поставщика идентификации (TTL)
     */
    var configCacheTtlSeconds: Int = 600

    /**
     * Срок кэширования информации аутентификации клиента (TTL)
     */
    var authCacheTtlSeconds: Int = 600

    /**
     * Срок кэширования информации OTP аутентификации клиента (TTL)
     */
    var otpAuthCacheTtlSeconds: Int = 600

    /**
     * URI, на который будут приходить результаты аутентификации клиентов
     */
    var notificationUri: String = "http://localhost:9098/notify"

    /**
     * Уровень достоверности подтверждения
     * идентификации пользователя
     */
    var acrValue: String = "2"

    /**
     * Подверсия формата запроса на личную аутентификацию
     */
    var version: String = "mc_si_r2_v1.0"
}
