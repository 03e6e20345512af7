/*
 * Asks the EMS service's getApDomain endpoint about one MAC address and always turns the outcome
 * into an EmsMacInfo rather than throwing. The response type picks the result: a successful body
 * is returned as is, and every other case becomes an object with a code from Const and a message.
 * Exceptions raised while building or sending the request are logged and mapped to the server
 * error code.
 */
package org.cyberix.softwlc.ott.macchecker.client.apis

import org.cyberix.softwlc.ott.macchecker.Const
import org.cyberix.softwlc.ott.macchecker.client.infrastructure.ApiClient
import org.cyberix.softwlc.ott.macchecker.client.infrastructure.ApiInfrastructureResponse
import org.cyberix.softwlc.ott.macchecker.client.infrastructure.ClientError
import org.cyberix.softwlc.ott.macchecker.client.infrastructure.RequestConfig
import org.cyberix.softwlc.ott.macchecker.client.infrastructure.RequestMethod
import org.cyberix.softwlc.ott.macchecker.client.infrastructure.ResponseType
import org.cyberix.softwlc.ott.macchecker.client.infrastructure.ServerError
import org.cyberix.softwlc.ott.macchecker.client.infrastructure.Success
import org.cyberix.softwlc.ott.macchecker.client.models.EmsMacInfo
import org.slf4j.LoggerFactory

/**
 * The base path goes to ApiClient; by default it points at a local northbound service.
 */
class DefaultApi(basePath: String = "http://localhost:8080/northbound") : ApiClient(basePath) {

    /**
     * Выполнение запроса getApDomain через СПО Ems
     * @param mac Проверяемый mac адрес
     * @return EmsMacInfo
     */
    fun checkMac(mac: String): EmsMacInfo {
        try {
            // A GET with no extra headers, sending the MAC as the single value of the "mac" query
            // parameter.
            val config = RequestConfig(
                method = RequestMethod.GET,
                path = "/getApDomain",
                headers = mapOf(),
                query = mapOf("mac" to listOf("$mac"))
            )
            val response: ApiInfrastructureResponse<*> = request<EmsMacInfo>(config)
            return when (response.responseType) {
                // A success whose data is null is still reported as SERVER_ERROR_CODE with "No EMS
                // connection".
                ResponseType.Success -> (response as Success<*>).data as EmsMacInfo? ?: EmsMacInfo().apply {
                    code = Const.SERVER_ERROR_CODE
                    msg = "No EMS connection"
                }
                // Informational and redirection responses count as a lost connection, and the
                // message names the response type.
                ResponseType.Informational -> EmsMacInfo().apply {
                    code = Const.SERVER_ERROR_CODE
                    msg = "No EMS connection: ${response.responseType}"
                }
                ResponseType.Redirection -> EmsMacInfo().apply {
                    code = Const.SERVER_ERROR_CODE
                    msg = "No EMS connection: ${response.responseType}"
                }
                // Client errors are the only case that uses CLIENT_ERROR_CODE; the response body
                // is appended to the message.
                ResponseType.ClientError -> EmsMacInfo().apply {
                    code = Const.CLIENT_ERROR_CODE
                    msg = "Client error: ${(response as ClientError<*>).body}"
                }
                ResponseType.ServerError -> EmsMacInfo().apply {
                    code = Const.SERVER_ERROR_CODE
                    msg = "No EMS connection: ${(response as ServerError<*>).body}"
                }
            }
        } catch (exception: Exception) {
            LoggerFactory.getLogger(DefaultApi::class.java).error("Error getting data from EMS", exception)
            // A null exception message still yields text, for example "No EMS connection: null".
            return EmsMacInfo().apply {
                code = Const.SERVER_ERROR_CODE
                msg = "No EMS connection: ${exception.message}"
            }
        }
    }
}
