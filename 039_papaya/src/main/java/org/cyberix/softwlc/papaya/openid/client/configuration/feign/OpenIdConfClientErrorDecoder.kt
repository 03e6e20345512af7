/*
 * Turns error responses from the configuration client into ResponseStatusException.
 */
package org.cyberix.softwlc.papaya.openid.client.configuration.feign

import feign.Response
import feign.codec.ErrorDecoder
import org.cyberix.softwlc.papaya.utils.extensions.FeignResponseExtension.httpStatus
import org.springframework.web.server.ResponseStatusException

/**
 * Класс для преобразования сообщений об ошибках в исключение
 */
class OpenIdConfClientErrorDecoder : ErrorDecoder {
    /**
     * Carries over the upstream status and reason phrase, and ignores methodKey.
     */
    override fun decode(methodKey: String, response: Response): Exception =
        ResponseStatusException(
            response.httpStatus(),
            response.reason(),
        )
}
