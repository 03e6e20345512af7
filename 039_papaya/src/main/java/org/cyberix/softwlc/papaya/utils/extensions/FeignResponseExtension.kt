package org.cyberix.softwlc.papaya.utils.extensions

import feign.Response
import org.springframework.http.HttpStatus

object FeignResponseExtension {
    /** Codes HttpStatus does not know are mapped to a generic server or client error status. */
    fun Response.httpStatus(): HttpStatus {
        val status = this.status()
        return HttpStatus.resolve(status)
            ?: if (status >= 500) HttpStatus.INTERNAL_SERVER_ERROR else HttpStatus.BAD_REQUEST
    }
}
