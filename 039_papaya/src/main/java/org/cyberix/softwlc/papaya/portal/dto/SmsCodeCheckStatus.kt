package org.cyberix.softwlc.papaya.portal.dto

import org.cyberix.softwlc.papaya.utils.constants.ErrorMessages

/**
 * Результат проверки кода
 *
 * @property correct код корректен
 * @property incorrect код некорректен
 * @property limit_reached превышено максимальное число попыток ввода кода
 * @property failed ошибка сервиса
 *
 */
enum class SmsCodeCheckStatus {
    /**
     * Names are serialized as they stand; renaming one changes the response.
     */
    correct,
    incorrect,
    limit_reached,
    failed;

    companion object {
        fun parseByErrorCode(code: String): SmsCodeCheckStatus {
            // Only 5135 and 5136 are told apart; every other code becomes failed.
            return when (code) {
                ErrorMessages.FORBIDDEN_CODE -> incorrect
                ErrorMessages.LIMIT_REACHED_CODE -> limit_reached
                else -> failed
            }
        }
    }
}
