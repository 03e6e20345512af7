/*
 * Sends SMS through a SOAP web service client generated for a messaging endpoint. The static init
 * stores the sender number, endpoint address and WSDL location in static fields. It must run
 * before any instance is built, because the constructor loads the WSDL from that location and
 * points the port at that address. Each instance holds its own port, and sendTextSms builds a
 * request, calls the service and records the outcome through DbTools. Incoming-number queries are
 * not supported and always throw.
 */
package org.cyberix.softwlc.notification.service.sms.http.psbank;

import com.typesafe.config.Config;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import javax.xml.ws.BindingProvider;

import org.apache.http.client.utils.URIBuilder;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.db.DbTools;
import org.cyberix.softwlc.notification.service.sms.SmsGateImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alvotec.service.messaging.sms.atm.RuAlvotecApplicationMessagingSmsSmsEndpoint;
import ru.alvotec.service.messaging.sms.atm.RuAlvotecApplicationMessagingSmsSmsEndpointService;
import ru.alvotec.service.messaging.sms.atm.SendRequestType;
import ru.alvotec.service.messaging.sms.atm.SendResponseType;

public class PsBankClient extends SmsGateImpl {
    private static final Logger
        log =
            LoggerFactory.getLogger(PsBankClient.class);

    private final RuAlvotecApplicationMessagingSmsSmsEndpoint client;

    /**
     * Static and volatile because init sets them once for the class, while constructors on other
     * threads read them.
     */
    private static volatile String sender;
    private static volatile String endpointUrl;
    private static volatile String wsdlLocation;

    public static void init(final Config config) throws NgwException {
        Config common = config.getConfig("common");
        Config connection = config.getConfig("connection");
        sender = common.getString("sender");
        final String protocol = connection.getString("protocol");
        final String host = connection.getString("host");
        final int port = connection.getInt("port");

        try {
            endpointUrl = new URIBuilder()
                    .setScheme(protocol)
                    .setHost(host)
                    .setPort(port)
                    .build().toString();
        } catch (URISyntaxException e) {
            throw new NgwException(e);
        }

        // The "path" key holds the WSDL location, which the constructor parses as a URL.
        wsdlLocation = connection.getString("path");

        log.info("Sviaz-bank: sender: {}", sender);
        log.info("Sviaz-bank: endpointUrl: {}", endpointUrl);
        log.info("Sviaz-bank: wsdlLocation : {}", wsdlLocation);
    }

    /**
     * Fails with ERROR_INIT_SVIAZ_BANK_CLIENT when wsdlLocation is not a valid URL; the error text
     * fills that status code's format string with the exception message.
     */
    public PsBankClient() throws NgwException {
        setName("PsBank");
        RuAlvotecApplicationMessagingSmsSmsEndpointService
            service;
        try {
            service =
                    new RuAlvotecApplicationMessagingSmsSmsEndpointService(
                            new URL(wsdlLocation)
                    );
        } catch (MalformedURLException e) {
            String error =
                getName() + ": "
                    + String.format(
                    StatusCode.ERROR_INIT_SVIAZ_BANK_CLIENT.getText(),
                    e.getMessage());
            log.error(error);
            throw new NgwException(
                StatusCode.ERROR_INIT_SVIAZ_BANK_CLIENT, e, error
            );
        }
        // The generated service returns a proxy for the endpoint interface. The cast below relies
        // on that proxy also being a BindingProvider, as JAX-WS ports are.
        client = service.getPort(RuAlvotecApplicationMessagingSmsSmsEndpoint.class);

        if (endpointUrl != null) {
            // сменить endpoint в рантайме
            BindingProvider bp = (BindingProvider) client;
            bp.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpointUrl);
        }
    }

    @Override
    public CodeDetail sendTextSms(final Message message) throws NgwException {
        String phoneNumber = message.getPhone();

        if (client == null) {
            log.error(phoneNumber + ". Client is not initialized");
            throw new NgwException(
                StatusCode.CLIENT_NOT_INITIALIZED,
                getName() + ": Error. Client is not initialized"
            );
        }
        // The receiver number is sent with a leading plus, added when absent, so 123 becomes +123.
        if (!phoneNumber.startsWith("+")) {
            phoneNumber = "+" + phoneNumber;
        }
        String text = message.getText();

        SendRequestType requestType = new SendRequestType();
        requestType.setMessageText(text);
        requestType.setReceiverNumber(phoneNumber);
        requestType.setSenderNumber(sender);
        log.debug("Send sms: {}", requestType.toString());

        message.setGatewayName(getName());
        // beforeSend runs only after the client check and the request build, so a missing client
        // throws without any DbTools record.
        DbTools.beforeSend(message);

        try {
            SendResponseType responseType = client.send(requestType);
            String result = responseType.toString();
            log.info(
                    "Sending message on number: {}, text: \"{}\". \n Result: [{}]",
                    phoneNumber,
                    text,
                    result
            );
            // The service's return description and code are copied onto the message before
            // afterSend stores it.
            message.setDescription(responseType.getReturnDescription());
            message.setCode(responseType.getReturnCode());
            DbTools.afterSend(message);
            return new CodeDetail(result);
        } catch (Exception ex) {
            DbTools.onError(message, ex.getMessage());
            log.error("PhoneNumber: {}", phoneNumber, ex);
            throw new NgwException(
                StatusCode.ERROR_SENDING_COMMAND_TO_SVIAZ_BANK_GATE,
                ex
            );
        }
    }

    /**
     * Always throws METHOD_IS_NOT_SUPPORTED_YET; getIncomingCallNumbersList below does the same.
     */
    @Override
    public List<String> getIncomingSmsNumbersList() throws NgwException {
        throw new NgwException(
            StatusCode.METHOD_IS_NOT_SUPPORTED_YET,
            "Method getIncomingSmsNumbersList is not supported for " + getName()
        );
    }

    @Override
    public List<String> getIncomingCallNumbersList() throws NgwException {
        throw new NgwException(
            StatusCode.METHOD_IS_NOT_SUPPORTED_YET,
            "Method getIncomingCallNumbersList is not supported for " + getName()
        );
    }
}
