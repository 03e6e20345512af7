/*
 * Sends SMS through a SOAP web service whose client is generated from a WSDL. The constructor
 * reads the gateway block stored under psbank.conf and saves the sender, the endpoint address and
 * the WSDL location. It then calls init, which builds the service port and points it at the
 * configured endpoint. sendMessage uses that port to send a request carrying the text, the
 * recipient with a leading plus and the configured sender, and turns the reply's return code and
 * description into a CodeDetail. The three settings are static fields, so every instance shares
 * the values written by the most recent construction.
 */
package org.cyberix.softwlc.notification.service.sms.http.psbank;

import com.typesafe.config.Config;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.ws.BindingProvider;

import org.apache.http.client.utils.URIBuilder;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.object.Gateway;
import org.cyberix.softwlc.notification.object.GatewayConfigurationHolder;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.sms.OutgoingSmsGateway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

import ru.alvotec.service.messaging.sms.atm.RuAlvotecApplicationMessagingSmsSmsEndpoint;
import ru.alvotec.service.messaging.sms.atm.RuAlvotecApplicationMessagingSmsSmsEndpointService;
import ru.alvotec.service.messaging.sms.atm.SendRequestType;
import ru.alvotec.service.messaging.sms.atm.SendResponseType;

/**
 * Ru.Alvotec.application.messaging.Sms : Web-service client
 */
@Component
@ConditionalOnProperty(
        value = "sms.outgoing.config",
        havingValue = "psbank.conf")
public class PsBankClient implements OutgoingSmsGateway {

    private static final Logger log = LoggerFactory.getLogger(PsBankClient.class);
    /**
     * Key used to look up this gateway's configuration. It is the same string as the havingValue
     * that enables the bean.
     */
    public static final String GATEWAY_CONFIG = "psbank.conf";

    private final String name = "PsBank";
    // Web-service client
    private RuAlvotecApplicationMessagingSmsSmsEndpoint client;
    // Sender number see on sms gate configuration
    private static volatile String sender;
    // Endpoint url or null - will used url from wsdl
    private static volatile String endpointUrl;
    // Get wsdl from the specified location
    private static volatile String wsdlLocation;

    /**
     * Configuration the client
     *
     * @param configurationHolder config
     * @throws NgwException exception
     */
    public PsBankClient(final GatewayConfigurationHolder configurationHolder) throws NgwException {
        // The "common" and "connection" sections must both exist, otherwise the config library
        // throws during construction.
        final Gateway gateway = configurationHolder.getGateway(GATEWAY_CONFIG);
        Config all = gateway.getConfig();
        Config common = all.getConfig("common");
        Config connection = all.getConfig("connection");

        sender = common.getString("sender");
        String protocol = connection.getString("protocol");
        String host = connection.getString("host");
        int port = connection.getInt("port");
        try {
            endpointUrl = new URIBuilder().setScheme(protocol).setHost(host).setPort(port).build().toString();
        } catch (URISyntaxException e) {
            throw new NgwException(e);
        }

        // The "path" setting is used as the WSDL location, so it must be an absolute URL that new
        // URL accepts, or init fails.
        wsdlLocation = connection.getString("path");
        init();
    }

    /**
     * Initialization of web-service client.
     *
     * @throws NgwException exception
     */
    public void init() throws NgwException {
        RuAlvotecApplicationMessagingSmsSmsEndpointService service = null;
        try {
            // The WSDL is read when the service object is created. A malformed location is logged
            // and rethrown as ERROR_INIT_SVIAZ_BANK_CLIENT.
            service = new RuAlvotecApplicationMessagingSmsSmsEndpointService(new URL(wsdlLocation));
        } catch (MalformedURLException e) {
            String error = getName() + ": " + String.format(StatusCode.ERROR_INIT_SVIAZ_BANK_CLIENT.getText(), e.getMessage());
            log.error(error);
            throw new NgwException(StatusCode.ERROR_INIT_SVIAZ_BANK_CLIENT, e, error);
        }
        client = service.getPort(RuAlvotecApplicationMessagingSmsSmsEndpoint.class);

        if (endpointUrl != null) {
            // Changes the URL to be the address specified
            BindingProvider bp = (BindingProvider) client;
            bp.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpointUrl);
        }
    }

    /**
     * Natural (raw) language sms sending.
     *
     * @param message message to send
     * @return sms controller code result
     */
    @Override
    public CodeDetail sendMessage(Message message) throws NgwException {
        // Notification elements
        String phoneNumber = message.getPhone();
        // Refuses to send until init has produced a port.
        if (client == null) {
            log.error(phoneNumber + ". Client is not initialized");
            throw new NgwException(StatusCode.CLIENT_NOT_INITIALIZED, getName() + ": Error. Client is not initialized");
        }
        // Recipient number in international format
        if (!phoneNumber.startsWith("+")) {
            // For example, "79001234567" becomes "+79001234567". A number that already starts with
            // a plus is sent unchanged.
            phoneNumber = "+" + phoneNumber;
        }
        String text = message.getText();
        // Creating JAXB object as request
        SendRequestType sendRequest = new SendRequestType();
        sendRequest.setMessageText(text);
        sendRequest.setReceiverNumber(phoneNumber);
        sendRequest.setSenderNumber(sender);
        log.debug("Send sms: {}", sendRequest);
        CodeDetail result = new CodeDetail();
        try {
            // Invoke method
            SendResponseType sendResponse = client.send(sendRequest);
            String message_answer = sendResponse.toString();
            log.info("Sending message on number: {}, text: \"{}\". \n Result: [{}]", phoneNumber, text, message_answer);
            // PSBank has not JSON answer
            result.setCode(sendResponse.getReturnCode());

            String detail = sendResponse.getReturnDescription();
            if (detail == null || detail.isBlank() || "TODO".equalsIgnoreCase(detail.trim())
                    || StatusCode.SUCCESS.getText().equalsIgnoreCase(detail.trim())) {
                detail = String.format("%s: sms request for number: %s returned code: %s", getName(), phoneNumber, sendResponse.getReturnCode());
            }
            result.setDetail(detail);
            return result;
        } catch (Exception ex) {
            // Any failure during the call or while reading the reply, including a null response,
            // is logged with the number and wrapped as ERROR_SENDING_COMMAND_TO_SVIAZ_BANK_GATE.
            log.error("PhoneNumber: {}", phoneNumber, ex);
            throw new NgwException(StatusCode.ERROR_SENDING_COMMAND_TO_SVIAZ_BANK_GATE, ex);
        }
    }

    @Override
    public String getName() {
        return name;
    }

}
