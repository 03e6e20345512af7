/*
 * Sends SMS through an HTTP REST gate that requires a session ID. sendMessage first obtains the ID
 * lazily with a GET carrying login and password, then POSTs a form with the session ID,
 * destination, text and source address. Both requests pass through execute, which wraps each reply
 * in a JSON envelope holding the HTTP status and the body. One volatile session ID is shared by
 * all calls; when a send comes back with error Code 4, it is fetched again and the send is retried
 * once. Failures reach callers as NgwException.
 */
package org.cyberix.softwlc.notification.service.sms.http.gazprom;

import com.typesafe.config.Config;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ConnectTimeoutException;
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
import org.cyberix.softwlc.notification.service.tools.PhoneNumberNormalizer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean only when sms.outgoing.config equals GATEWAY_CONFIG.
 */
@Component
@ConditionalOnProperty(value = "sms.outgoing.config", havingValue = GazpromGatewayOutgoing.GATEWAY_CONFIG)
public class GazpromGatewayOutgoing implements OutgoingSmsGateway {

    private final static Logger log = LoggerFactory.getLogger(GazpromGatewayOutgoing.class);

    public static final String GATEWAY_CONFIG = "gazprom.conf";

    //  /rest/user/sessionid
    private static final String BASE_PATH = "/rest";
    private static final String AUTH_PATH = BASE_PATH + "/user/sessionid";
    private static final String SEND_SMS_PATH = BASE_PATH + "/Sms/Send";

    private static final String REQUEST_PAR_LOGIN = "login";
    private static final String REQUEST_PAR_PASSWORD = "password";
    private static final String REQUEST_PAR_SESSION_ID = "SessionID";
    private static final String REQUEST_PAR_DESTINATION_ADDRESS = "DestinationAddress";
    private static final String REQUEST_PAR_DATA = "Data";
    private static final String REQUEST_PAR_SOURCE_ADDRESS = "SourceAddress";

    /**
     * These keys are read from the JSON error object that comes with a non-200 reply. Code 4 marks
     * an expired session.
     */
    private static final String ERROR_CODE_KEY = "Code";
    private static final String ERROR_DESC_KEY = "Desc";
    private static final int SESSION_ID_EXPIRED_CODE = 4;

    private static final String DEFAULT_HOST = "integrationapi.net";
    /**
     * Key under which execute stores the HTTP status in its own envelope; the gate's body does not
     * supply it.
     */
    private static final String STATUS_CODE = "statusCode";
    private final CloseableHttpClient httpClient;

    private final static String GATE_NAME = "GazpromGate";

    private final String host;
    private final String protocol;
    private final String login;
    private final String password;
    private final String source;
    /**
     * Null until the first send logs in, and replaced when the gate reports Code 4. volatile makes
     * each new value visible to other threads.
     */
    private volatile String sessionId;

    /**
     * Reads connection settings once from the gateway entry. With Typesafe Config, getString
     * throws for a missing path, so login, password, source, protocol and host must all be present
     * as keys.
     */
    public GazpromGatewayOutgoing(CloseableHttpClient httpClient, GatewayConfigurationHolder gatewayConfigurationHolder) {
        Gateway gateway = gatewayConfigurationHolder.getGateway(GATEWAY_CONFIG);
        Config config = gateway.getConfig();
        // The default applies only when connection.host exists but is blank, because a missing key
        // has already thrown.
        host = StringUtils.defaultIfBlank(config.getString("connection.host"), DEFAULT_HOST);
        login = config.getString("connection.login");
        password = config.getString("connection.password");
        source = config.getString("connection.source");
        protocol = config.getString("connection.protocol");
        this.httpClient = httpClient;
        log.info("GazpromGate props: protocol: {}, host: {},  login: {},  source: {}.", protocol, host, login, source);
    }

    /**
     * Stamps the gate name on the message, logs in on first use, normalizes the phone and sends. A
     * null result from the private sendMessage means success, and codeDetail then holds the code,
     * part count and first ID. An error object with Code 4 causes one re-login and resend. Any
     * other error object is thrown with its Desc text. Example: a first reply with Code 4 followed
     * by an HTTP 200 returns normally.
     */
    @Override
    public CodeDetail sendMessage(Message message) throws NgwException {
        message.setGatewayName(GATE_NAME);
        // This login sits outside the try below, so its NgwException reaches the caller unwrapped,
        // while a failure of the re-login at the retry gets wrapped.
        if (sessionId == null) {
            sessionId = getSessionId(message);
        }
        log.debug("Sending a message to {} with text: {}", message.getPhone(), message);
        String phone = PhoneNumberNormalizer.normalize(message.getPhone());
        CodeDetail codeDetail = new CodeDetail();
        try {
            // JSONException covers a missing Code or Desc key and a reply that does not have the
            // expected shape. Like NgwException, it is logged and rewrapped with the phone and
            // gate name.
            JSONObject result = sendMessage(phone, message, codeDetail);
            if (result != null) {
                int errorCode = result.getInt(ERROR_CODE_KEY);
                if (errorCode == SESSION_ID_EXPIRED_CODE) {
                    sessionId = getSessionId(message);
                    JSONObject data = sendMessage(phone, message, codeDetail);
                    // Only one retry is made: any error on the second attempt, including another
                    // Code 4, is thrown.
                    if (data != null) {
                        String errorMessage = data.getString(ERROR_DESC_KEY);
                        throw new NgwException(errorMessage);
                    }
                } else {
                    String errorMessage = result.getString(ERROR_DESC_KEY);
                    throw new NgwException(errorMessage);
                }
            }
        } catch (NgwException | JSONException error) {
            log.error("{}. Failed to send sms to {}: {}", GATE_NAME, phone, error.getMessage());
            throw new NgwException(String.format("%s.%s Error. Failed to send command on gate. Reason: %s", phone, GATE_NAME, error.getMessage()), error);
        }
        String detail = String.format("%s: send sms on number: %s, text: %s", GATE_NAME, phone, message.getText());
        codeDetail.setDetail(detail);
        return codeDetail;
    }

    @Override
    public String getName() {
        return GATE_NAME;
    }


    /**
     * Builds the form from the current sessionId field, so a re-login must assign it before this
     * runs again. On HTTP 200 the body string is parsed as a JSON array of IDs: for ["17","18"],
     * parts becomes 2 and messageIds holds only "17", and null is returned. On any other status,
     * the status is written to both codeDetail and the message, and the data must be a JSON
     * object, which is returned.
     */
    private JSONObject sendMessage(String phone, Message message, CodeDetail codeDetail) throws NgwException {
        Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put(REQUEST_PAR_SESSION_ID, sessionId);
        parameterMap.put(REQUEST_PAR_DESTINATION_ADDRESS, phone);
        parameterMap.put(REQUEST_PAR_DATA, message.getText());
        parameterMap.put(REQUEST_PAR_SOURCE_ADDRESS, source);
        JSONObject result = sendPost(parameterMap);
        int statusCode = result.getInt(STATUS_CODE);
        if (statusCode == HttpStatus.SC_OK) {
            codeDetail.setCode(statusCode);
            JSONArray idArray = new JSONArray(result.getString("data"));
            codeDetail.setParts(idArray.length());
            // An empty ID array makes getString(0) throw JSONException, which the caller wraps.
            List<String> smsIds = Collections.singletonList(idArray.getString(0));
            codeDetail.setMessageIds(smsIds);
            return null;
        } else {
            codeDetail.setCode(statusCode);
            message.setCode(statusCode);
            return result.getJSONObject("data");
        }
    }

    /**
     * Sends login and password as query parameters. On a 200 reply it returns the data string,
     * whose surrounding quotes execute has already stripped, so a body of "abc" yields abc.
     * Otherwise the status is written to the message and the error object's Desc becomes the
     * NgwException text; data that is not a JSON object yields the parse message instead.
     */
    private String getSessionId(Message message) throws NgwException {
        log.debug("Get session ID for {}", GATE_NAME);
        Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put(REQUEST_PAR_LOGIN, login);
        parameterMap.put(REQUEST_PAR_PASSWORD, password);

        JSONObject result;
        try {
            result = sendGet(parameterMap);
        } catch (NgwException error) {
            log.error("Failed to authentication to {}", GATE_NAME);
            throw new NgwException("Error. Failed to send authentication on gate. Reason: " + error.getMessage(), error);
        }

        int statusCode = result.getInt(STATUS_CODE);
        if (statusCode == HttpStatus.SC_OK) {
            return result.getString("data");
        } else {
            message.setCode(statusCode);
            try {
                JSONObject error = result.getJSONObject("data");
                String errorMessage = error.getString(ERROR_DESC_KEY);
                log.error("Failed to authentication to {}: {}", GATE_NAME, errorMessage);
                throw new NgwException(errorMessage);
            } catch (JSONException error) {
                log.error("Failed to authentication to {}: {}", GATE_NAME, error.getMessage());
                throw new NgwException(error.getMessage());
            }
        }
    }

    /**
     * The Content-Type header is set even when the map is empty and no body is attached.
     */
    private JSONObject sendPost(Map<String, String> parameters) throws NgwException {
        URIBuilder uriBuilder = prepareURI(SEND_SMS_PATH);
        URI uri = buildURI(uriBuilder);
        HttpPost post = new HttpPost(uri);
        if (parameters != null && !parameters.isEmpty()) {
            List<NameValuePair> dataList = new ArrayList<>();
            for (Map.Entry<String, String> name : parameters.entrySet()) {
                dataList.add(new BasicNameValuePair(name.getKey(), name.getValue()));
            }
            try {
                post.setEntity(new UrlEncodedFormEntity(dataList, "UTF-8"));
            } catch (Exception error) {
                throw new NgwException(error);
            }
        }
        post.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        return execute(post);
    }

    /**
     * Every entry goes into the query string, and a HashMap gives the parameters no fixed order.
     */
    private JSONObject sendGet(Map<String, String> parameters) throws NgwException {
        URIBuilder uriBuilder = prepareURI(AUTH_PATH);
        if (parameters != null && !parameters.isEmpty()) {
            List<NameValuePair> dataList = new ArrayList<>();
            for (Map.Entry<String, String> name : parameters.entrySet()) {
                dataList.add(new BasicNameValuePair(name.getKey(), name.getValue()));
            }
            uriBuilder.setParameters(dataList);
        }
        URI uri = buildURI(uriBuilder);
        HttpGet get = new HttpGet(uri);
        return execute(get);
    }

    /**
     * Returns {statusCode, data} without judging the status, so callers decide what a non-200
     * means. A body starting with { is parsed into a JSONObject; any other body is kept as a
     * string with leading and trailing double quotes removed.
     */
    private JSONObject execute(HttpRequestBase method) throws NgwException {
        try (CloseableHttpResponse response = httpClient.execute(method)) {
            StatusLine statusLine = response.getStatusLine();
            JSONObject result = new JSONObject()
                    .put(STATUS_CODE, statusLine.getStatusCode());
            HttpEntity entity = response.getEntity();
            String data = EntityUtils.toString(entity, StandardCharsets.UTF_8);
            if (data.startsWith("{")){
                result.put("data", new JSONObject(data));
            } else {
                result.put("data", StringUtils.strip(data,"\""));
            }
            return result;
        } catch (IOException error) {
            String errText = "Gate is unavailable: " + error;
            log.error(errText, error);
            // Only a connect timeout maps to CONNECTION_TIMEOUT; other I/O errors, read failures
            // included, map to FAILED.
            boolean isTimeout = error instanceof ConnectTimeoutException;
            throw new NgwException(isTimeout ? StatusCode.CONNECTION_TIMEOUT : StatusCode.FAILED, error, errText);
        } catch (RuntimeException error) {
            // This catches runtime errors such as a JSONException from a body that starts with {
            // but does not parse.
            String errText = "System error: " + error;
            log.error(errText, error);
            throw new NgwException(StatusCode.FAILED, error, errText);
        } finally {
            // Runs on every path, after try-with-resources has closed the response.
            method.releaseConnection();
        }
    }

    private URIBuilder prepareURI(String path) {
        return new URIBuilder()
                .setScheme(protocol)
                .setHost(host)
                .setPath(path);
    }

    /**
     * A URISyntaxException, for example from an invalid configured host, becomes an NgwException
     * carrying only its message.
     */
    private URI buildURI(URIBuilder uriBuilder) throws NgwException {
        try {
            return uriBuilder.build();
        } catch (URISyntaxException error) {
            throw new NgwException(error.getMessage());
        }
    }

}
