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
     * Codes HttpStatus does not know are mapped to a generic server or client error status.
     */
    override fun decode(methodKey: String, response: Response): Exception =
        ResponseStatusException(
            HttpStatus.resolve(response.status())
                ?: if (response.status() >= 500) HttpStatus.INTERNAL_SERVER_ERROR else HttpStatus.BAD_REQUEST,
            response.reason(),
        )
}
