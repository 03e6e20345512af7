/*
 * Declares the SOAP contract for sending one SMS: a sendRequest element goes in and a sendResponse
 * element comes back, both bound to Java through the ObjectFactory registry.
 */
package ru.alvotec.service.messaging.sms.atm;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * With BARE parameter style the request and response elements form the whole message body, with no
 * wrapping operation element, so the element names on send must match those ObjectFactory
 * declares.
 */
@WebService(name = "ru.alvotec.application.messaging.sms.SmsEndpoint", targetNamespace = "http://www.alvotec.ru/service/messaging/sms/atm")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({
    // Listing ObjectFactory lets JAXB find the element declarations for both message types.
    ObjectFactory.class
})
public interface RuAlvotecApplicationMessagingSmsSmsEndpoint {


    /**
     *
     * @param sendRequest
     * @return returns ru.alvotec.service.messaging.sms.atm.SendResponseType
     */
    @WebMethod
    @WebResult(name = "sendResponse", targetNamespace = "http://www.alvotec.ru/service/messaging/sms/atm", partName = "sendResponse")
    public SendResponseType send(
            @WebParam(name = "sendRequest", targetNamespace = "http://www.alvotec.ru/service/messaging/sms/atm", partName = "sendRequest")
            SendRequestType sendRequest);

}
