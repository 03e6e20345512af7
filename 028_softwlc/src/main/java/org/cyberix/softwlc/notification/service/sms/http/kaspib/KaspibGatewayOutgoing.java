/*
 * Sends one SMS per call to an HTTP gateway by POSTing a JSON event that carries the message id,
 * the normalized phone and the text. The constructor reads the event code, source, host, port and
 * path once from the gateway config registered under kaspib.conf. Each send then builds the JSON
 * body and the URI from those fields and posts through the injected client. Any exception or
 * non-2xx status becomes an NgwException with StatusCode.FAILED; success returns a CodeDetail
 * describing the number and text.
 */
package org.cyberix.softwlc.notification.service.sms.http.kaspib;

import com.typesafe.config.Config;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;

import lombok.extern.slf4j.Slf4j;
import org.apache.http.HttpEntity;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.object.Gateway;
import org.cyberix.softwlc.notification.object.GatewayConfigurationHolder;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.sms.OutgoingSmsGateway;
import org.cyberix.softwlc.notification.service.tools.PhoneNumberNormalizer;
import org.json.JSONObject;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnProperty(value = "sms.outgoing.config", havingValue = KaspibGatewayOutgoing.GATEWAY_CONFIG)
public class KaspibGatewayOutgoing implements OutgoingSmsGateway {
    /**
     * Serves both as the key for the config lookup in the constructor and as the property value
     * that activates this bean.
     */
    public static final String              GATEWAY_CONFIG         = "kaspib.conf";
    private static final String             REQUEST_PAR_EVENT_ID = "eventId";
    private static final String             REQUEST_PAR_EVENT_CODE = "eventCode";
    private static final String             REQUEST_PAR_CLIENT_ID = "clientId";
    private static final String             REQUEST_PAR_CLIENT_NUMBER = "clientNumber";
    private static final String             REQUEST_PAR_SOURCE = "source";
    private static final String             REQUEST_PAR_PARAMS = "params";
    private static final String             REQUEST_PAR_PARAMS_SECURITY_CODE = "SECURITY_CODE";
    private static final String             REQUEST_PAR_PARAMS_ORDER_NUMBER = "ORDER_NUMBER";
    private static final String             REQUEST_PAR_GENERATE_DATE = "generateDate";
    private static final String             REQUEST_PAR_PRIORITY = "priority";

    /**
     * Written into every outgoing message and returned by getName, so both report the same gateway
     * name.
     */
    private final String                    gateName = "KaspibGate";

    private final String                    eventCode;
    private final String                    source;
    private final String                    host;
    private final String                    path;
    private final int                       port;
    private final CloseableHttpClient       httpClient;

    public KaspibGatewayOutgoing(
            CloseableHttpClient httpClient,
            GatewayConfigurationHolder configuration
    ) {
        // Every connection.* key read below must be present and well typed: Typesafe Config throws
        // on a missing path, so bean creation fails at startup rather than at send time.
        Gateway gateway = configuration.getGateway(GATEWAY_CONFIG);
        Config config = gateway.getConfig();

        this.httpClient  = httpClient;
        this.eventCode   = config.getString("connection.event_code");
        this.source      = config.getString("connection.source");
        this.host        = config.getString("connection.host");
        this.port        = config.getInt("connection.port");
        this.path        = config.getString("connection.path");
    }

    @Override
    public CodeDetail sendMessage(Message message) throws NgwException {
        log.debug("Sending a message to {} with text: {}", message.getPhone(), message.toString());
        return sendMessageInternal(message);
    }

    private CodeDetail sendMessageInternal(
            Message message
    )  throws NgwException {

        // The message is mutated before any network work, so a message whose send fails still
        // carries this gateway's name.
        message.setGatewayName(gateName);

        // Normalized once and reused as clientNumber, as ORDER_NUMBER and in the log and error
        // texts, so all of them show the same form of the number.
        final String phone = PhoneNumberNormalizer.normalize(message.getPhone());

        JSONObject params = new JSONObject();
        // The message text travels as the SECURITY_CODE parameter inside the nested params object,
        // not as a top-level field.
        params.put(REQUEST_PAR_PARAMS_SECURITY_CODE, message.getText());
        params.put(REQUEST_PAR_PARAMS_ORDER_NUMBER, phone);

        JSONObject json = new JSONObject();
        json.put(REQUEST_PAR_EVENT_ID, String.valueOf(message.getId()));
        json.put(REQUEST_PAR_EVENT_CODE, eventCode);
        // The cast is required because a bare null literal would match several JSONObject.put
        // overloads and not compile.
        json.put(REQUEST_PAR_CLIENT_ID, (Object) null);
        json.put(REQUEST_PAR_CLIENT_NUMBER, phone);
        json.put(REQUEST_PAR_SOURCE, source);
        json.put(REQUEST_PAR_PARAMS, params);
        // Taken when the request is built, as milliseconds since the epoch, so it is a JSON number
        // rather than a formatted date.
        json.put(REQUEST_PAR_GENERATE_DATE, Instant.now().toEpochMilli());
        json.put(REQUEST_PAR_PRIORITY, 1);

        URI uri;
        try {
            String scheme="http";
            uri = new URIBuilder()
                    .setScheme(scheme)
                    .setHost(host)
                    .setPort(port)
                    .setPath(path)
                    .build();
        } catch (URISyntaxException e) {
            // A malformed host or path fails here, before any request is made, and is wrapped
            // without a status code.
            throw new NgwException(e);
        }

        HttpPost httpPost = new HttpPost(uri);

        HttpEntity sendEntity =
                EntityBuilder.create()
                        .setContentType(ContentType.APPLICATION_JSON)
                        .setText(json.toString())
                        .build();

        // The body is the serialized JSON string, sent with an application/json content type.
        httpPost.setEntity(sendEntity);

        // Consuming the entity releases the connection back to the pool. The body is never
        // checked; any response with a non-2xx status counts as a failed send.
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // Consumed before the status check, so even a rejected response returns its connection
            // before the exception is thrown.
            EntityUtils.consume(entity);
            // Only 200–299 passes: 204 succeeds, while 302 or 500 is turned into an IOException
            // that falls into the catch below.
            if (status < 200 || status >= 300) {
                throw new IOException("Unexpected HTTP status " + status);
            }
        }catch (Exception e){
            log.error(
                    "Failed to send sms to {}. {}",
                    phone,
                    e.getMessage()
            );
            throw new NgwException(
                    StatusCode.FAILED,
                    e,
                    phone + ".KaspibGate Error. Failed to send command on gate. Reason: " + e.getMessage()
            );
        }

        // Reached only after a 2xx status; the response body is never read, so the detail
        // describes the request, not the gateway's reply.
        String detail = "KaspibGate: send sms on number: " + phone + ", text: " + message.getText();
        CodeDetail codeDetail = new CodeDetail();
        codeDetail.setDetail(detail);
        return codeDetail;
    }

    @Override
    public String getName() {
        return gateName;
    }
}
