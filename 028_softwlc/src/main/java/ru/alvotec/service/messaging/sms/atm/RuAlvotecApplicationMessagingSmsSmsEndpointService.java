/*
 * Builds a JAX-WS client for the SMS endpoint. The constructor loads the service description from
 * a WSDL location the caller supplies and looks it up under this service's qualified name. Each
 * getter then returns a proxy that implements the endpoint interface for the SOAP 1.1 port. The
 * order of use is: construct the service, call a getter, then call send on the proxy.
 */
package ru.alvotec.service.messaging.sms.atm;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

/**
 * The annotation's wsdlLocation is not used by the only constructor, which always takes the
 * location from its argument.
 */
@WebServiceClient(name = "ru.alvotec.application.messaging.sms.SmsEndpointService", targetNamespace = "http://www.alvotec.ru/service/messaging/sms/atm", wsdlLocation = "file:/home/user/wsclient/SMS_WebService_WSDL.WSDL")
public class RuAlvotecApplicationMessagingSmsSmsEndpointService extends
        Service {

    public RuAlvotecApplicationMessagingSmsSmsEndpointService(URL wsdlLocation) {
        // This service name must match a service in the loaded WSDL, or JAX-WS rejects the
        // construction with a WebServiceException.
        super(wsdlLocation,
                new QName(
                "http://www.alvotec.ru/service/messaging/sms/atm",
                "ru.alvotec.application.messaging.sms.SmsEndpointService"));
    }

    /**
     *
     * @return returns
     * RuAlvotecApplicationMessagingSmsSmsEndpoint
     */
    @WebEndpoint(name = "ru.alvotec.application.messaging.sms.SmsEndpointSoap11")
    public RuAlvotecApplicationMessagingSmsSmsEndpoint getRuAlvotecApplicationMessagingSmsSmsEndpointSoap11() {
        // The port name must match a port in the WSDL; both getters use the same name.
        return super
                .getPort(
                new QName(
                "http://www.alvotec.ru/service/messaging/sms/atm",
                "ru.alvotec.application.messaging.sms.SmsEndpointSoap11"),
                RuAlvotecApplicationMessagingSmsSmsEndpoint.class);
    }

    /**
     *
     * @param features A list of {@link javax.xml.ws.WebServiceFeature} to
     * configure on the proxy. Supported features not in the
     * <code>features</code> parameter will have their default values.
     * @return returns
     * RuAlvotecApplicationMessagingSmsSmsEndpoint
     */
    @WebEndpoint(name = "ru.alvotec.application.messaging.sms.SmsEndpointSoap11")
    public RuAlvotecApplicationMessagingSmsSmsEndpoint getRuAlvotecApplicationMessagingSmsSmsEndpointSoap11(
            WebServiceFeature... features) {
        return super
                .getPort(
                new QName(
                "http://www.alvotec.ru/service/messaging/sms/atm",
                "ru.alvotec.application.messaging.sms.SmsEndpointSoap11"),
                RuAlvotecApplicationMessagingSmsSmsEndpoint.class, features);
    }

}
