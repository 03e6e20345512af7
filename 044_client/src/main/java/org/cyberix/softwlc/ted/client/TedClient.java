package org.cyberix.softwlc.ted.client;

import org.cyberix.softwlc.ted.client.entity.request.CheckInRequest;
import org.cyberix.softwlc.ted.client.entity.request.CheckOutRequest;
import org.cyberix.softwlc.ted.client.entity.request.GuestChangeRequest;
import org.cyberix.softwlc.ted.client.entity.request.GuestChargeRequest;
import org.cyberix.softwlc.ted.client.entity.request.SearchRequest;
import org.cyberix.softwlc.ted.client.entity.response.CheckInResponse;
import org.cyberix.softwlc.ted.client.entity.response.CheckOutResponse;
import org.cyberix.softwlc.ted.client.entity.response.GuestChangeResponse;
import org.cyberix.softwlc.ted.client.entity.response.GuestChargeResponse;
import org.cyberix.softwlc.ted.client.entity.response.SearchResponse;
import org.springframework.http.ResponseEntity;

/**
 * Contract for calls to the TED service. Each operation sends one request object and returns the
 * parsed body together with the HTTP status, so callers can inspect the status code as well as the
 * payload.
 */
public interface TedClient {

    /**
     * Выполняет запрос к TED на выполнение операции "checkIn"
     *
     * @param request параметры необходимые для выполнения запроса
     * @return ответ от TED, завернутый в {@link ResponseEntity} с кодом ответа
     */
    ResponseEntity<CheckInResponse> checkIn(CheckInRequest request);

    /**
     * Выполняет запрос к TED на выполнение операции "checkOut"
     *
     * @param request параметры необходимые для выполнения запроса
     * @return ответ от TED, завернутый в {@link ResponseEntity} с кодом ответа
     */
    ResponseEntity<CheckOutResponse> checkOut(CheckOutRequest request);

    /**
     * Выполняет запрос к TED на выполнение операции "guestChange"
     *
     * @param request параметры необходимые для выполнения запроса
     * @return ответ от TED, завернутый в {@link ResponseEntity} с кодом ответа
     */
    ResponseEntity<GuestChangeResponse> guestChange(GuestChangeRequest request);

    /**
     * Выполняет запрос к TED на выполнение операции "charge"
     *
     * @param request параметры необходимые для выполнения запроса
     * @return ответ от TED, завернутый в {@link ResponseEntity} с кодом ответа
     */
    ResponseEntity<GuestChargeResponse> charge(GuestChargeRequest request);

    /**
     * Выполняет запрос к TED на выполнение операции "search"
     *
     * @param request параметры необходимые для выполнения запроса
     * @return ответ от TED, завернутый в {@link ResponseEntity} с кодом ответа
     */
    ResponseEntity<SearchResponse> search(SearchRequest request);

    /**
     * Releases the HTTP resources held by the client. After this call the instance should not be
     * used for further requests.
     */
    void destroy();
}
