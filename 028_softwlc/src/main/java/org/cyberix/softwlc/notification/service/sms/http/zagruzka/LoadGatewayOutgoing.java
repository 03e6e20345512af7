/*
 * Sends an SMS through an HTTP gateway. The constructor reads host, port, path, credentials and
 * sender from the "connection" section of the "zagruzka.conf" gateway config, and each send turns
 * these plus the phone and text into the query of one GET request. The reply decides the outcome:
 * a body starting with "OK", or one that parses to 200, yields a CodeDetail. Any other body, or a
 * non-200 HTTP status turned into its number as text, is mapped through LoadingError and thrown as
 * NgwException. The bean exists only when sms.outgoing.config equals "zagruzka.conf".
 */
package org.cyberix.softwlc.notification.service.sms.http.zagruzka;

import com.typesafe.config.Config;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.object.Gateway;
import org.cyberix.softwlc.notification.object.GatewayConfigurationHolder;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.response.ResponseCodeType;
import org.cyberix.softwlc.notification.service.sms.OutgoingSmsGateway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Класс для отправки СМС сообщения через сервис рассылки СМС - Загрузка.
 */
@Component
@ConditionalOnProperty(value = "sms.outgoing.config", havingValue = "zagruzka.conf")
public final class LoadGatewayOutgoing implements OutgoingSmsGateway {
  private static final Logger log = LoggerFactory.getLogger(LoadGatewayOutgoing.class);
  public static final String GATEWAY_CONFIG = "zagruzka.conf";

  /**
   * These constants are the query keys written into every request, so changing a value changes the
   * parameter name the gateway receives.
   */
  public static final String REQUEST_PAR_SERVICE_ID = "serviceId";
  public static final String REQUEST_PAR_PASS = "pass";
  public static final String REQUEST_PAR_CLIENT_ID = "clientId";
  public static final String REQUEST_PAR_MESSAGE = "message";
  public static final String REQUEST_PAR_SOURCE = "source";

  private final String login;
  private final String password;
  private final String sender;
  /**
   * Returned by getName and used as the prefix of the detail text in successful results.
   */
  private final String gateName = "ZagruzkaGate";
  private final CloseableHttpClient httpClient;

  private final String host;
  private final int port;
  /**
   * Not final because the constructor may prefix it with "/" after reading it.
   */
  private String path;

  /**
   * Конструктор - создает экземпляр класса с переданными параметрами.
   *
   * @param httpClient HTTP-клиент для запросов к сервису
   * @param holder хранилище конфигураций шлюзов
   */
  public LoadGatewayOutgoing(CloseableHttpClient httpClient,
          GatewayConfigurationHolder holder) {
    Gateway gateway = holder.getGateway(GATEWAY_CONFIG);

    Config config = gateway.getConfig();
    // Typesafe Config throws if "connection" or any key read below is missing or of the wrong
    // type, so a bad config fails bean creation rather than the first send.
    Config connection = config.getConfig("connection");
    host = connection.getString("host");
    port = connection.getInt("port");
    path = connection.getString("path");

    // Makes the configured path absolute so it follows host:port directly, e.g. "send" becomes
    // "/send".
    if (!path.startsWith("/")) {
      path = "/" + path;
    }

    login = connection.getString("login");
    password = connection.getString("password");
    sender = connection.getString("sender");

    this.httpClient = httpClient;
  }

  @Override
  public CodeDetail sendMessage(Message item) throws NgwException {
    String message = item.getText();
    String phoneNumber = item.getPhone();

    // The list order is the order of the query parameters, and URIBuilder encodes each value, so
    // text with spaces or Cyrillic is sent escaped.
    List<NameValuePair> dataList = new ArrayList<>();
    dataList.add(new BasicNameValuePair(REQUEST_PAR_CLIENT_ID, phoneNumber));
    dataList.add(new BasicNameValuePair(REQUEST_PAR_MESSAGE, message));
    dataList.add(new BasicNameValuePair(REQUEST_PAR_PASS, password));
    dataList.add(new BasicNameValuePair(REQUEST_PAR_SERVICE_ID, login));
    dataList.add(new BasicNameValuePair(REQUEST_PAR_SOURCE, sender));

    URI uri;
    try {
      uri = new URIBuilder()
          .setScheme("http")
          .setHost(host)
          .setPort(port)
          .setPath(path)
          .setParameters(dataList)
          .build();
    } catch (URISyntaxException e) {
      throw new NgwException(e);
    }

    HttpGet method = new HttpGet(uri);
    String result;
    // try-with-resources closes the response on every path, including when reading the body
    // throws.
    try (CloseableHttpResponse response = httpClient.execute(method)) {
      StatusLine statusLine = response.getStatusLine();
      HttpEntity entity = response.getEntity();

      int statusCode = statusLine.getStatusCode();
      if (statusCode != HttpStatus.SC_OK) {
        String errText = "Error while requesting sending sms."
                + " Error code: " + statusCode + ", status "
                + statusLine.getReasonPhrase();
        log.error(errText);
        // The body of a failed response is drained so the connection can be released, since only
        // the status number is kept.
        EntityUtils.consume(entity);
        // Keeps the status as text so it reaches the mapping below, e.g. 503 becomes "503",
        // neither starts with "OK" nor equals 200, and ends in LoadingError.fromIndex(503).
        result = String.valueOf(statusCode);
      } else {
        // Если пришел статус 200 ОК то получаем ответ от сервиса
        result = EntityUtils.toString(entity);
      }
    } catch (IOException e) {
      throw new NgwException(e);
    }

    log.info("Message sent on phone: {}, text: {}", phoneNumber, message);
    CodeDetail codeDetail = new CodeDetail();
    String detail = String.format("%s: send sms on number: %s,"
            + " text: %s", gateName, phoneNumber, message);

    if (result.startsWith("OK")) {
      codeDetail.setCode(ResponseCodeType.OK.getValue());
      codeDetail.setDetail(detail);
      log.info(detail);
      return codeDetail;
    }

    // NumberUtils.toInt returns 0 for text that is not an integer, so a body such as "ERROR" goes
    // to LoadingError.fromIndex(0).
    int intResult = NumberUtils.toInt(result);

    // A body of exactly "200" counts as success, and the code returned is 200 itself rather than
    // ResponseCodeType.OK.
    if (intResult == 200) {
      log.info(phoneNumber + ". Message is sent successfully, code: {}", intResult);
      codeDetail.setCode(intResult);
      codeDetail.setDetail(detail);
      return codeDetail;
    }

    // Every remaining value ends in an exception, with LoadingError's text as its argument, or the
    // raw reply when LoadingError has no entry for it.
    LoadingError loadingError;
    try {
      loadingError = LoadingError.fromIndex(intResult);
    } catch (IllegalArgumentException e) {
      log.error("Received unknown code: {} for {}", result, phoneNumber);
      throw new NgwException(StatusCode.ERROR_FROM_SMS_SERVICE, new Object[]{result});
    }
    log.error("Received error: {} for {}", loadingError.getText(), phoneNumber);
    throw new NgwException(StatusCode.ERROR_FROM_SMS_SERVICE,
            new Object[]{loadingError.getText()});
  }

  /**
   * Функция возвращает описание имени подключенного шлюза.
   *
   * @return имя шлюза
   * @see OutgoingSmsGateway
   */
  @Override
  public String getName() {
    return gateName;
  }
}
