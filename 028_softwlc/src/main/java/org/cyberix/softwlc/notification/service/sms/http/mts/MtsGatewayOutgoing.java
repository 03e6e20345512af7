/*
 * Sends one SMS per call by POSTing a JSON MessageDto with HTTP Basic auth through the injected
 * RestTemplate. The constructor reads the host, the sender naming, the login and the password from
 * the gateway config under mts.conf. It also builds one header set that every request reuses. A
 * send fails when the reply body is blank or the status is not exactly 200, and then tries to read
 * an error description from the body. Those failures and RestClientException are rethrown as one
 * NgwException naming the gate and phone.
 */
package org.cyberix.softwlc.notification.service.sms.http.mts;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.typesafe.config.Config;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.object.Gateway;
import org.cyberix.softwlc.notification.object.GatewayConfigurationHolder;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.sms.OutgoingSmsGateway;
import org.cyberix.softwlc.notification.service.sms.http.mts.dto.message.MessageDto;
import org.cyberix.softwlc.notification.service.sms.http.mts.dto.message.params.ContentParam;
import org.cyberix.softwlc.notification.service.sms.http.mts.dto.message.params.FromParam;
import org.cyberix.softwlc.notification.service.sms.http.mts.dto.message.params.MessageParam;
import org.cyberix.softwlc.notification.service.sms.http.mts.dto.message.params.ToParam;
import org.cyberix.softwlc.notification.service.tools.UriTools;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Component
@ConditionalOnProperty(value = "sms.outgoing.config", havingValue = MtsGatewayOutgoing.GATEWAY_CONFIG)
public class MtsGatewayOutgoing implements OutgoingSmsGateway {
    public static final String GATEWAY_CONFIG = "mts.conf";
    private static final String DEFAULT_HOST = "omnichannel.mts.ru";
    private static final String SEND_SMS_PATH_POST = "/http-api/v1/messages";
    public static final String GATE_NAME = "MtsGate";
    /**
     * Static and shared across calls; it is used only to parse error bodies.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();
    private static final String EMPTY_BODY_RESPONSE = "Empty response";

    private final String host;
    private final String smsNaming;
    private final RestTemplate restTemplate;
    private final HttpHeaders authHeader;

    public MtsGatewayOutgoing(
            RestTemplate restTemplate,
            GatewayConfigurationHolder configuration
    ) {
        Gateway gateway = configuration.getGateway(GATEWAY_CONFIG);
        Config connectionConfig = gateway.getConfig();

        // The key must still exist, because getString throws when it is absent; only an empty or
        // whitespace value falls back to the default host.
        this.host = StringUtils.defaultIfBlank(connectionConfig.getString("connection.host"), DEFAULT_HOST);
        this.smsNaming = connectionConfig.getString("common.default_naming");
        this.restTemplate = restTemplate;

        String login = connectionConfig.getString("connection.login");
        String password = connectionConfig.getString("connection.password");
        // Built once and reused as the headers of every request, so credentials changed in config
        // apply only after the bean is recreated.
        this.authHeader = createBasicAuthHeader(login, password);

        // The password is replaced by a fixed mask so it never reaches the log.
        log.info("{} props: host: {},  login: {}, password: {}.", GATE_NAME, host, login, "******");
    }

    private HttpHeaders createBasicAuthHeader(final String login, final String password){
        final HttpHeaders httpHeaders = new HttpHeaders();
        // Encodes login:password as UTF-8 before Base64, so non-ASCII credentials are sent as
        // UTF-8 bytes.
        httpHeaders.setBasicAuth(login, password, StandardCharsets.UTF_8);
        httpHeaders.setAcceptCharset(Collections.singletonList(StandardCharsets.UTF_8));
        return httpHeaders;
    }

    @Override
    public CodeDetail sendMessage(Message message) throws NgwException {
        try {
            final URI uri = UriTools.buildUriWithoutPort(host, SEND_SMS_PATH_POST, null);
            // The reply is read as a raw String so it can be tested for blankness and, on error,
            // parsed separately.
            ResponseEntity<String> response = restTemplate.exchange(
                    uri,
                    HttpMethod.POST,
                    new HttpEntity<>(prepareRequestBody(message), authHeader),
                    String.class);

            final String responseBody = response.getBody();

            // Checked before the status, so a blank reply is reported as an empty response
            // whatever its status code.
            if (StringUtils.isBlank(responseBody)) {
                throw new NgwException(EMPTY_BODY_RESPONSE + " from " + host);
            }

            // Only exactly 200 counts as success; a 201 or 202 with a body is treated as an error
            // and parsed for a description.
            if (HttpStatus.OK != response.getStatusCode()) {
                MtsError error = getErrorFromResponseBody(responseBody);
                throw new NgwException(error.getDescription());
            }
        } catch (NgwException | RestClientException e) {
            // Also rewraps the NgwExceptions thrown just above, so the cause chain holds the inner
            // exception. Exceptions of other types propagate unwrapped.
            throw new NgwException(
                    String.format("%s. Failed to send to %s sms on gate. Reason: %s",
                            GATE_NAME, message.getPhone(), e.getMessage()), e);
        }

        // Unlike the Kaspib gateway, the phone is used exactly as stored, with no normalization.
        final CodeDetail codeDetail = new CodeDetail();
        String detail = String.format("%s: send sms on number: %s, text: %s",
                GATE_NAME,
                message.getPhone(),
                message.getText());
        codeDetail.setDetail(detail);

        return codeDetail;
    }

    /**
     * Never throws: a body that is not valid JSON is logged and the freshly constructed MtsError
     * is returned, so the caller gets its default description.
     */
    private MtsError getErrorFromResponseBody(final String responseBody){
        MtsError result = new MtsError();
        try {
            result = JSON_MAPPER.readValue(responseBody, MtsError.class);
        } catch (JsonProcessingException e) {
            log.error(e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Each request carries exactly one message to exactly one recipient. The sender is the
     * configured naming, and the message id is sent as a string so replies can be matched to it.
     */
    private MessageDto prepareRequestBody(final Message message){
        MessageParam messageParam = new MessageParam();

        messageParam.setFrom(new FromParam(smsNaming));
        messageParam.setContent(new ContentParam(message.getText()));
        ToParam to = new ToParam();
        to.setMessageId(String.valueOf(message.getId()));
        to.setPhoneNumber(message.getPhone());
        messageParam.setTo(Collections.singletonList(to));

        return new MessageDto(Collections.singletonList(messageParam));
    }

    @Override
    public String getName() {
        return GATE_NAME;
    }
}
