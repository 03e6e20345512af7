package org.cyberix.softwlc.papaya.openid.client.configuration.feign

import feign.Response
import feign.codec.ErrorDecoder
import org.springframework.http.HttpStatus
import org.springframework.web.server.ResponseStatusException

/**
 * Класс для преобразования сообщений об ошибках в исключение
 */
class OpenIdConfClientErrorDecoder : ErrorDecoder {
    /**
     * HttpStatus.valueOf throws for a code it does not know, so such a response ends in that
     * exception, not a ResponseStatusException.
     */
    override fun decode(methodKey: String, response: Response): Exception =
        ResponseStatusException(
            HttpStatus.valueOf(response.status()),
            response.reason(),
        )
}
