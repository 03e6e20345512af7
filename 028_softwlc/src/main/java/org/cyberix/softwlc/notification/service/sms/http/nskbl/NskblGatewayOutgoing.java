/*
 * Sends one SMS through an HTTP gateway as a JSON POST and turns the JSON reply into a CodeDetail
 * or an NgwException. The Spring bean exists only when sms.outgoing.config equals "nskbl.conf",
 * the same key used to look up its connection settings. The constructor reads the settings once,
 * and every sendMessage call reuses them with the shared injected client. Transport errors,
 * non-JSON replies and any STATUS other than "OK" all end in a FAILED exception.
 */
package org.cyberix.softwlc.notification.service.sms.http.nskbl;

import com.typesafe.config.Config;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.object.Gateway;
import org.cyberix.softwlc.notification.object.GatewayConfigurationHolder;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.sms.OutgoingSmsGateway;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Модуль, отвечающий за передачу исходящих смс для шлюза.
 */
@Component
@ConditionalOnProperty(value = "sms.outgoing.config", havingValue = NskblGatewayOutgoing.GATEWAY_CONFIG)
public final class NskblGatewayOutgoing implements OutgoingSmsGateway {

    private static final Logger log = LoggerFactory.getLogger(NskblGatewayOutgoing.class);
    /**
     * Название исходящего smsGateway.
     */
    public static final String GATEWAY_CONFIG = "nskbl.conf";
    /**
     * Имя 1-го параметра запроса.
     */
    private static final String REQUEST_PAR_PHONE = "PHONE";

    /**
     * Имя 2-го параметра запроса.
     */
    private static final String REQUEST_PAR_TEXT="TEXT";

    /**
     * Returned by getName and placed in every detail and error message, so log lines can be traced
     * back to this gateway.
     */
    private final String gatewayName = "NskblGateway";
    /**
     * Клиент для выполнения запросов.
     */
    private final CloseableHttpClient httpClient;
    /**
     * Хост получаемый из настроечного файла.
     */
    private final String host;
    /**
     * Действие выполняемое на полученном хосте.
     */
    private final String action;
    /**
     * Порт получаемый из настроечного файла.
     */
    private final int port;
    /**
     * Путь получаемый из настроечного файла.
     */
    private final String path;

    /**
     * Конструктор класа.
     * @param httpClient Http клиент
     * @param configuration Конфигурация
     */
    public NskblGatewayOutgoing(CloseableHttpClient httpClient, GatewayConfigurationHolder configuration) {
        // Typesafe Config throws if any of the four connection keys is missing or has the wrong
        // type, so the bean cannot be created with partial settings.
        Gateway gateway = configuration.getGateway(GATEWAY_CONFIG);
        Config config = gateway.getConfig();
        host = config.getString("connection.host");
        port = config.getInt("connection.port");
        action = config.getString("connection.action");
        // Ensures the path starts with a slash: a configured "sms/send" becomes "/sms/send", while
        // "/sms/send" is kept unchanged.
        path = StringUtils.prependIfMissing(config.getString("connection.path"), "/");
        this.httpClient = httpClient;
    }

    @Override
    public String getName() {
        return gatewayName;
    }

    @Override
    public CodeDetail sendMessage(Message item) throws NgwException {
        String phoneNumber = item.getPhone();
        String message = item.getText();
        JSONObject body = new JSONObject();
        body.put(REQUEST_PAR_PHONE, phoneNumber);
        body.put(REQUEST_PAR_TEXT, message);
        URI uri;
        try {
            // The scheme is fixed to plain http, so only a host or path that cannot form a valid
            // URI reaches the catch below.
            uri = new URIBuilder()
                    .setScheme("http")
                    .setHost(host)
                    .setPort(port)
                    .setPath(path)
                    .build();
        } catch (URISyntaxException e) {
            throw new NgwException(e);
        }
        HttpPost post = new HttpPost(uri);
        post.addHeader("action", action);
        post.addHeader("Content-Type", "application/json");
        post.setEntity(new StringEntity(body.toString(), StandardCharsets.UTF_8));
        String result;
        // try-with-resources closes the response on every path. Any failure while executing the
        // request or reading the body becomes a FAILED NgwException carrying the phone number and
        // the cause.
        try (CloseableHttpResponse response = httpClient.execute(post)) {
            HttpEntity entity = response.getEntity();
            result = EntityUtils.toString(entity);
            EntityUtils.consume(entity);
        } catch (Exception ex) {
            log.error("PhoneNumber: {}, {}", phoneNumber, ex);
            throw new NgwException(StatusCode.FAILED, ex, phoneNumber + "." + gatewayName +
                    " Error. Failed to send command on gate. Reason: " + ex.getMessage());
        }
        // A reply that is not JSON is reported as a failure, since no status can be read.
        JSONObject jsonResponse;
        try {
            jsonResponse = new JSONObject(result);
        } catch (JSONException ex) {
            log.error("PhoneNumber: {}, {}", phoneNumber, ex);
            throw new NgwException(StatusCode.FAILED, ex, phoneNumber + "." + gatewayName +
                    " Error. Unreadable answer from gate. Reason: " + ex.getMessage());
        }
        // optString yields an empty string for an absent key, so a reply without STATUS falls
        // through to the failure branch instead of throwing here.
        String status = jsonResponse.optString("STATUS");
        String msgParts = jsonResponse.optString("MSG");
        // The part count defaults to -1, and a missing or non-numeric MSG only logs an error. An
        // OK reply therefore still succeeds: {"STATUS":"OK","MSG":"x"} returns parts -1, while
        // "MSG":"2" returns 2.
        int intMsgParts = -1;
        try {
            intMsgParts = Integer.parseInt(msgParts);
        } catch (NumberFormatException e) {
            log.error(phoneNumber + ". Unknown parts in sms", e);
        }
        String detailMessage = String.format("%s: send sms to number: %s, text: %s, answer: %s,", gatewayName, phoneNumber, message, result);
        // The detail records the gateway name, phone, message text and raw reply body. It is built
        // before the status check but is returned only on success.
        CodeDetail detail = new CodeDetail();
        detail.setDetail(detailMessage);
        // The comparison is exact and case-sensitive, so "ok" or " OK" counts as a failure.
        if ("OK".equals(status)) {
            detail.setParts(intMsgParts);
            return detail;
        }
        // On failure, the SYSTEM field supplies the reason. If it is absent, the exception text is
        // just the phone number followed by a dot.
        String systemError = jsonResponse.optString("SYSTEM");
        log.error("Failed to send sms to {}: {}: {}", phoneNumber, status, systemError);
        throw new NgwException(StatusCode.FAILED, phoneNumber + "." + systemError);
    }
}
