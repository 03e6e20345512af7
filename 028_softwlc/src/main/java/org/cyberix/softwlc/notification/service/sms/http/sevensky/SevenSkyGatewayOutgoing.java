/*
 * Sends one plain-text SMS through an HTTP GET gateway whose settings come from the
 * "sevensky.conf" gateway entry; Spring creates the bean only when the property
 * sms.outgoing.config equals that value. The constructor reads host, port, path, login and
 * password from the "connection" section once. Each sendMessage call builds a query from fixed
 * values, those credentials, the message data and a freshly generated id, then sends it through
 * the shared HTTP client. A response body starting with "OK" counts as success; anything else, or
 * any transport error, becomes an NgwException.
 */
package org.cyberix.softwlc.notification.service.sms.http.sevensky;

import com.typesafe.config.Config;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.object.Gateway;
import org.cyberix.softwlc.notification.object.GatewayConfigurationHolder;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.sms.OutgoingSmsGateway;
import org.cyberix.softwlc.notification.service.tools.UriTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(value = "sms.outgoing.config" , havingValue = "sevensky.conf")
public final class SevenSkyGatewayOutgoing implements OutgoingSmsGateway {

    private static final Logger log = LoggerFactory.getLogger(SevenSkyGatewayOutgoing.class);

    /**
     * Key passed to GatewayConfigurationHolder to find this gateway's settings; it equals the
     * havingValue of the condition annotation.
     */
    public static final String GATEWAY_CONFIG = "sevensky.conf";

    private static final String REQUEST_PAR_COMMAND  = "command";
    private static final String REQUEST_PAR_LOGIN    = "login";
    private static final String REQUEST_PAR_PASSWORD = "password";
    private static final String REQUEST_PAR_SUBNO    = "subno";
    private static final String REQUEST_PAR_TEXT     = "text";  
    private static final String REQUEST_PAR_SPACE    = "space";
    private static final String REQUEST_PAR_SMS_ID   = "sms_id";

    /**
     * Fixed values sent with every request as the command and space parameters.
     */
    private final String command = "send";
    /**
     * Prepended to every generated sms id.
     */
    private final String prefixId = "ES";
    private final String space = "SevenSky";
    private final String login;
    private final String password;
    private final String host;
    private final int port;
    private final String name = "SevenSkyGate";
    private final CloseableHttpClient httpClient;
    /**
     * Not final because the constructor may rewrite it after reading it.
     */
    private String path;
 
    public SevenSkyGatewayOutgoing(CloseableHttpClient httpClient, GatewayConfigurationHolder holder) {
        Gateway gateway = holder.getGateway(GATEWAY_CONFIG);
        Config config = gateway.getConfig();
        Config connectionConfig = config.getConfig("connection");
        host = connectionConfig.getString("host");
        port = connectionConfig.getInt("port");
        path = connectionConfig.getString("path");
        // Makes sure the path always starts with "/", so "send" in the config becomes "/send".
        if (!path.startsWith("/")) path = "/" + path;

        login = connectionConfig.getString("login");
        password = connectionConfig.getString("password");
        this.httpClient = httpClient;  
    }

    @Override
    public CodeDetail sendMessage(Message message) throws NgwException {
        String phoneNumber = message.getPhone();       
        String text = message.getText();       
        // The id joins the prefix, the phone and the current millisecond, e.g. phone "123" at
        // millis 1000 gives "ES1231000"; two sends to one number within the same millisecond share
        // an id.
        String smsId = prefixId + phoneNumber + System.currentTimeMillis();       
        CodeDetail codeDetail = new CodeDetail();
        codeDetail.setMessageIds(Collections.singletonList(smsId));

        URI uri;
        List<NameValuePair> pairs = new ArrayList<>();

        pairs.add(new BasicNameValuePair(REQUEST_PAR_COMMAND, command));
        pairs.add(new BasicNameValuePair(REQUEST_PAR_LOGIN, login));
        pairs.add(new BasicNameValuePair(REQUEST_PAR_PASSWORD, password));       
        pairs.add(new BasicNameValuePair(REQUEST_PAR_SPACE, space));       
        pairs.add(new BasicNameValuePair(REQUEST_PAR_SUBNO, phoneNumber));       
        pairs.add(new BasicNameValuePair(REQUEST_PAR_TEXT, text));       
        pairs.add(new BasicNameValuePair(REQUEST_PAR_SMS_ID, smsId));      
        // The pairs, including login and password, go to UriTools.buildUri together with host,
        // port and path; the request carries no body.
        uri = UriTools.buildUri(host, port, path, pairs);
             
        HttpGet request = new HttpGet(uri);
        String result;
        // Try-with-resources closes the response; any exception here, including a missing entity,
        // is logged and rethrown as NgwException with the cause attached.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            HttpEntity entity = response.getEntity();
            result = EntityUtils.toString(entity);
            EntityUtils.consume(entity);
        }
        catch (Exception ex){
            log.error("Error sending sms to {}. Error: {}", phoneNumber, ex.getMessage());
            throw new NgwException(phoneNumber + ". Failed to send command to the gateway. ", ex);
        }

        // The check is a case-sensitive prefix test; an empty body or any other text is turned
        // into ERROR_FROM_SMS_SERVICE with the raw response in the message.
        if(result.startsWith("OK")) {
            // The raw gateway reply is stored on the message as its description.
            message.setDescription(result);
            log.info("Sms sent to {}, with text: '{}'", phoneNumber, text);
            codeDetail.setDetail(StatusCode.SUCCESS.getText());
        }
        else {
            String errortext = String.format("Error sending sms on number %s. Error from 7Sky Gate: '%s'", phoneNumber, result);
            log.error(errortext);
            throw new NgwException(StatusCode.ERROR_FROM_SMS_SERVICE, errortext);
        }
        // Only the generated id and the success detail are set; code and parts stay at
        // CodeDetail's defaults.
        return codeDetail;
    }

    @Override
    public String getName() {
        return name;
    }
}
