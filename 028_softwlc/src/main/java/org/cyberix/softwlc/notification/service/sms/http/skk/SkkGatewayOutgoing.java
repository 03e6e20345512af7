/*
 * Sends templated SMS and queries message status through an HTTP JSON API whose settings come from
 * the "skk.conf" gateway entry; Spring creates the bean only when sms.outgoing.config equals that
 * value. The constructor reads connection data, external ids, paths and an API token once.
 * sendTemplatedMessage and getStatus each build a JSON body, turn a configured path into a URI
 * with buildURI and hand both to sendPost, which adds Basic authentication and the optional token
 * header and returns the body only on status 200. Plain sendMessage always throws, so only
 * templated sending is available here.
 */
package org.cyberix.softwlc.notification.service.sms.http.skk;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.typesafe.config.Config;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.object.Gateway;
import org.cyberix.softwlc.notification.object.GatewayConfigurationHolder;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.object.skk.SkkMessageStatus;
import org.cyberix.softwlc.notification.service.object.skk.SkkMessages;
import org.cyberix.softwlc.notification.service.sms.OutgoingSmsGateway;
import org.cyberix.softwlc.notification.service.tools.PhoneNumberNormalizer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(value = "sms.outgoing.config" , havingValue = "skk.conf")
public class SkkGatewayOutgoing implements OutgoingSmsGateway {

    private static final Logger log = LoggerFactory.getLogger(SkkGatewayOutgoing.class);

    /**
     * Key passed to GatewayConfigurationHolder to find this gateway's settings; it equals the
     * havingValue of the condition annotation.
     */
    public static final String GATEWAY_CONFIG = "skk.conf";

    //Gate props
    private static final String GATE_NAME = "SkkGate";

    //JSON parameter names
    private static final String REQUEST_PAR_EXTERNAL_ID1 = "external-id1";
    private static final String REQUEST_PAR_EXTERNAL_ID2 = "external-id2";
    private static final String REQUEST_PAR_EXTERNAL_ID3 = "external-id3";
    private static final String REQUEST_PAR_EXTERNAL_ID4 = "external-id4";
    private static final String REQUEST_PAR_MESSAGES = "messages";
    private static final String REQUEST_PAR_TEMPLATE_ID = "template-id";
    private static final String REQUEST_PAR_RECIPIENT = "recipient";
    private static final String REQUEST_PAR_MESSAGE_ID = "message-id";
    private static final String REQUEST_PAR_VARIABLES = "variables";

    private final CloseableHttpClient httpClient;

    //config params
    private final String host;
    private final int port;
    private final String login;
    private final String password;
    private final String protocol;
    private final String externalId1;
    private final String externalId2;
    private final String externalId3;
    private final String externalId4;
    private final String sendSmsPath;
    private final String statusGetPath;
    private final String apiToken;

    /**
     * Built once from login and password and reused for the Basic Authorization header of every
     * POST.
     */
    private final UsernamePasswordCredentials credentials;
    /**
     * Used only to parse the status response into SkkMessages.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public SkkGatewayOutgoing(CloseableHttpClient httpClient, GatewayConfigurationHolder configuration) {
        Gateway gateway = configuration.getGateway(GATEWAY_CONFIG);
        Config connectionConfig = gateway.getConfig();
        this.host = connectionConfig.getString("connection.host");
        this.port = connectionConfig.getInt("connection.port");
        this.login = connectionConfig.getString("connection.login");
        this.password = connectionConfig.getString("connection.password");
        this.protocol = connectionConfig.getString("connection.protocol");
        this.externalId1 = connectionConfig.getString("common.external_id1");
        this.externalId2 = connectionConfig.getString("common.external_id2");
        this.externalId3 = connectionConfig.getString("common.external_id3");
        this.externalId4 = connectionConfig.getString("common.external_id4");

        String basePath = connectionConfig.getString("common.base_path");
        // Base and sub path are joined without a separator, so the config values must carry their
        // own slashes, e.g. "/api" + "/send" gives "/api/send".
        this.sendSmsPath = basePath + connectionConfig.getString("common.send_sms_path");
        this.statusGetPath = basePath + connectionConfig.getString("common.status_get_path");
        // The key must exist in the config or reading it fails; an empty value simply disables the
        // x-api-key header in sendPost.
        this.apiToken = connectionConfig.getString("common.x_api_token");
        this.httpClient = httpClient;
        this.credentials = new UsernamePasswordCredentials(login, password);
        // The password is read but left out of the log line.
        log.debug("SkkGate props: protocol: {}, host: {},  login: {}.", protocol, host, login);
    }

    @Override
    public CodeDetail sendMessage(Message message) throws NgwException {
        // Always throws METHOD_IS_NOT_SUPPORTED_YET; callers must use sendTemplatedMessage for
        // this gateway.
        throw new NgwException(StatusCode.METHOD_IS_NOT_SUPPORTED_YET, "Method sendTextSms is not supported for SkkGate");
    }

    @Override
    public CodeDetail sendTemplatedMessage(Message message, String templateId, Map<String, String> params) throws NgwException {
        //set gateway name
        message.setGatewayName(GATE_NAME);

        // The normalized number is used both as the JSON recipient and in the returned detail
        // text.
        String phone = PhoneNumberNormalizer.normalize(message.getPhone());

        JSONArray messages = new JSONArray();
        JSONObject messageObj = new JSONObject();
        messageObj.put(REQUEST_PAR_TEMPLATE_ID, templateId);
        // The message id is sent as a string; the same id ends the message id returned to the
        // caller.
        messageObj.put(REQUEST_PAR_MESSAGE_ID, String.valueOf(message.getId()));
        messageObj.put(REQUEST_PAR_RECIPIENT, phone);

        JSONObject variables = new JSONObject();
        // Each template parameter is copied into the variables object; an empty map sends an empty
        // object, and a null map throws NullPointerException here.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            variables.put(entry.getKey(), entry.getValue());
        }
        messageObj.put(REQUEST_PAR_VARIABLES, variables);

        messages.put(messageObj);

        JSONObject body = new JSONObject();
        body.put(REQUEST_PAR_EXTERNAL_ID1, externalId1);
        // External ids 2 and 4 are left out when blank, while ids 1 and 3 are always sent and also
        // make up the returned message id.
        if(!StringUtils.isBlank(externalId2)) body.put(REQUEST_PAR_EXTERNAL_ID2, externalId2);
        body.put(REQUEST_PAR_EXTERNAL_ID3, externalId3);
        if(!StringUtils.isBlank(externalId4)) body.put(REQUEST_PAR_EXTERNAL_ID4, externalId4);
        body.put(REQUEST_PAR_MESSAGES, messages);

        // The response body from sendPost is not read; success is assumed once it returns, since
        // it throws on any status other than 200.
        URI uri = buildURI(sendSmsPath);

        //send POST to server
        sendPost(uri, body.toString());

        String detail = GATE_NAME + ": send sms on number: " + phone + ", text: " + message.getText();
        CodeDetail codeDetail = new CodeDetail();
        // Code 200 mirrors the only status sendPost accepts, and parts is always reported as 1.
        codeDetail.setCode(200);
        codeDetail.setDetail(detail);
        codeDetail.setParts(1);
        // For externalId1 "A", externalId3 "B" and message id 42, the returned id is "A-B_42".
        codeDetail.setMessageIds(Collections.singletonList(externalId1 + "-" + externalId3 + "_" + message.getId()));

        return codeDetail;
    }

    /**
     * Sends a single id wrapped in an array under "message-id" and returns the first status from
     * the parsed response.
     */
    public SkkMessageStatus getStatus(Integer messageId) throws NgwException {
        JSONArray msgIds = new JSONArray();
        msgIds.put(messageId);

        JSONObject body = new JSONObject();
        body.put(REQUEST_PAR_EXTERNAL_ID1, externalId1);
        body.put(REQUEST_PAR_EXTERNAL_ID3, externalId3);
        body.put(REQUEST_PAR_MESSAGE_ID, msgIds);

        URI uri = buildURI(statusGetPath);
        try{
            //send POST to server
            String data = sendPost(uri, body.toString());
            SkkMessages messages = objectMapper.readValue(data, SkkMessages.class);
            // An empty messages list makes get(0) throw IndexOutOfBoundsException, which is not an
            // IOException and so leaves this method unwrapped.
            return messages.getMessages().get(0);
        }
        catch (IOException ex){
            String errText = "Failed to parse response: " + ex;
            log.error(errText, ex);
            // Jackson parse failures are IOExceptions and end up here as FAILED.
            throw new NgwException(StatusCode.FAILED, ex, errText);
        }
    }

    /**
     * Posts the given JSON text to the URI and returns the response body decoded as UTF-8, or
     * throws NgwException.
     */
    private String sendPost(URI uri, String data) throws NgwException {
        try{
            HttpPost post = new HttpPost(uri);
            post.setEntity(new StringEntity(data, StandardCharsets.UTF_8));
            post.setHeader("Content-Type", "application/json");

            //add auth
            BasicScheme scheme = new BasicScheme();
            // BasicScheme builds the Authorization header from the stored credentials; its
            // AuthenticationException is handled by the outer catch.
            post.addHeader(scheme.authenticate(credentials, post, null));

            //add token
            if(apiToken != null && !apiToken.isEmpty()){
                // Sent only when a non-empty token is configured.
                post.addHeader("x-api-key", apiToken);
            }

            try(CloseableHttpResponse response = httpClient.execute(post)){
                StatusLine statusLine = response.getStatusLine();
                HttpEntity entity = response.getEntity();

                // Only exactly 200 is accepted, so any other status, such as 201 or 204, is
                // reported as FAILED; the entity is consumed first so the connection can be
                // reused.
                if(statusLine.getStatusCode() != HttpStatus.SC_OK) {
                    //read all data
                    EntityUtils.consume(entity);
                    String errorText =  "Error while sending request to " + GATE_NAME + ". " +
                            "ErrorCode: " + statusLine.getStatusCode() + ", reason: " + statusLine.getReasonPhrase();
                    log.error(errorText);
                    throw new NgwException(StatusCode.FAILED, errorText);
                }
                else{
                    log.debug(GATE_NAME + ". Messages sent to SKK: " + data + ". Code: " + statusLine.getStatusCode());
                    String content = EntityUtils.toString(entity, StandardCharsets.UTF_8);
                    //read all data
                    EntityUtils.consume(entity);
                    return content;
                }
            }
            //Throw in case of communication problem with SkkServer
            catch (IOException ex){
                String errText = "Gate is unavailable: " + ex.getMessage();
                log.error(errText);
                // A connect timeout is reported as CONNECTION_TIMEOUT and any other I/O failure as
                // FAILED, so callers can tell the two apart.
                throw new NgwException(ex instanceof ConnectTimeoutException ? StatusCode.CONNECTION_TIMEOUT : StatusCode.FAILED, errText);
            }
            catch (RuntimeException ex){
                String errText = "System error: " + ex;
                log.error(errText, ex);
                // Unexpected runtime errors are wrapped with their cause so they reach callers as
                // NgwException.
                throw new NgwException(StatusCode.FAILED, ex, errText);
            }
            finally {
                // Runs on success and on every failure so the connection always goes back to the
                // client.
                post.releaseConnection();
            }
        }
        catch (AuthenticationException e) {
            log.error("Failed to authenticate login {}. {}", login, e.getMessage());
            throw new NgwException(StatusCode.FAILED, GATE_NAME + " Error. Failed to send command on gate. Reason: " + e.getMessage());
        }
    }


    /**
     * Builds the URI from the configured protocol, host and port plus the given path; a syntax
     * error is wrapped in NgwException.
     */
    private URI buildURI(String url) throws NgwException {
        try {
            return new URIBuilder()
                    .setScheme(protocol)
                    .setPort(port)
                    .setHost(host)
                    .setPath(url)
                    .build();
        } catch (URISyntaxException e) {
            throw new NgwException(e);
        }
    }

    @Override
    public String getName() {
        // The same name is written onto each message in sendTemplatedMessage.
        return GATE_NAME;
    }

}
