/*
 * Converts a UGW charge response into the GuestChargeResponse returned to clients, copying the UGW
 * result code and pairing it with a fixed English message.
 */
package org.cyberix.softwlc.ted.web.utils;

import org.cyberix.softwlc.ted.client.entity.response.GuestChargeResponse;
import org.cyberix.softwlc.ugw.client.entity.response.ChargeResponse;
import org.springframework.http.HttpStatus;

/**
 * Вспомогательные методы для контроллеров.
 *
 */
public final class WebUtils {

    /**
     * Приватный конструктор класса.
     */
    private WebUtils() {
    }

    // вспомогательный метод
    /**
     * Получить GuestChargeResponse по ответу UGW.
     *
     * @param chargeResponse ответ от UGW
     * @return GuestChargeResponse для клиента
     */
    public static GuestChargeResponse createGuestChargeResponse(
            final ChargeResponse chargeResponse) {
        GuestChargeResponse response = new GuestChargeResponse(0, "", 0);

        // A null input gets HTTP 400 as its code, while swCode keeps the value passed to the
        // constructor.
        if (chargeResponse == null) {
            response.setCode(HttpStatus.BAD_REQUEST.value());
            response.setSwMessage("ChargeRequest from cyberix-portal is null");
            return response;
        }

        int ugwResponseCode = chargeResponse.getCode();
        // The UGW code fills both code and swCode, so success returns 0 rather than HTTP 200 in
        // code.
        response.setSwCode(ugwResponseCode);
        response.setCode(ugwResponseCode);
        switch (ugwResponseCode) {
            case 0:
                response.setSwMessage("Success");
                break;
            case 1:
                response.setSwMessage("Specified hotel is not found");
                break;
            case 2:
                response.setSwMessage("Specified guest is not found");
                break;
            case 9:
                response.setSwMessage(
                        "Generic UGW error. Mandatory fields is missing or some other error."
                );
                break;
            // Any unlisted code, such as 5, keeps its numeric value in both fields and only gets
            // the generic message.
            default:
                response.setSwMessage(
                        "Unknown UGW error. Contact UGW support for more information."
                );
        }
        return response;
    }
}
