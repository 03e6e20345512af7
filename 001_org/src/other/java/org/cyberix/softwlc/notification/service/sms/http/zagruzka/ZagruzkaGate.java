/*
 * Sends text messages through an HTTP SMS service reached with GET requests, using one shared
 * instance configured from a "connection" config section. init fills the connection fields,
 * normalizes the protocol, method and path, and then calls configure with a pool size of 10.
 * sendTextSms builds the five request parameters and records the message through DbTools before
 * and after the request. It then turns the reply body into a CodeDetail or throws an NgwException.
 * execute runs one request and returns the body on HTTP 200, or the status code as text otherwise.
 */
package org.cyberix.softwlc.notification.service.sms.http.zagruzka;

import com.typesafe.config.Config;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.db.DbTools;
import org.cyberix.softwlc.notification.service.sms.SmsGate;
import org.cyberix.softwlc.notification.service.sms.http.AHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zagruzka gate implementation.
 */
public final class ZagruzkaGate extends AHttpClient implements SmsGate {

  /** logger. */
  private static final Logger log = LoggerFactory.getLogger(ZagruzkaGate.class);

  /** parameter's name. */
  public static final String REQUEST_PAR_SERVICE_ID = "serviceId";
  public static final String REQUEST_PAR_PASS = "pass";
  public static final String REQUEST_PAR_CLIENT_ID = "clientId";
  public static final String REQUEST_PAR_MESSAGE = "message";
  public static final String REQUEST_PAR_SOURCE = "source";

  /** name & password & sender name default. */
  private volatile String login = "LOGIN";
  private volatile String password = "PASSWORD";
  private volatile String sender = "SENDER";

  /** hash map parameters default size. */
  private static final int HASH_MAP_PAR_SIZE = 5;

  private static final int POOL_SIZE = 10;

  /** instance. */
  private static volatile ZagruzkaGate zagruzkaInstance;

  /**
   * Stored on each message before sending and returned by getName.
   */
  private final String gateName = "ZagruzkaGate";


  /** Constructor. */
  private ZagruzkaGate() {
    // Defaults that apply if init is never called; init overwrites both.
    path = "/MAS/Router";
    method = "GET";
  }

  /** Singleton instance.
   * @return the ZagruzkaGate only instance.
   * */
  public static ZagruzkaGate getZagruzkaInstance() {
    // Double-checked locking: the first check skips the lock once the instance exists, and the
    // second stops two racing threads from each creating one. The volatile field makes the fully
    // built instance visible to other threads.
    if (zagruzkaInstance == null) {
      synchronized (ZagruzkaGate.class) {
        if (zagruzkaInstance == null) {
          zagruzkaInstance = new ZagruzkaGate();
        }
      }
    }
    return zagruzkaInstance;
  }

  public String getName() {
    return gateName;
  }

  /**
   * sets the gate settings.
   * @param config - config section.
   */
  @Override
  public synchronized void init(final Config config) {
    Config connection = config.getConfig("connection");

    host = connection.getString("host");
    protocol = connection.getString("protocol");
    // Any value other than these four spellings, for example "Https" or "ftp", falls back to http.
    if (!protocol.matches("(http|HTTP|https|HTTPS)")) {
      protocol = "http";
    }

    method = connection.getString("method");
    // Only GET is kept; a configured "post" or "Get" becomes "GET".
    if (!method.matches("(get|GET)")) {
      method = "GET";
    }

    port = connection.getInt("port");
    path = connection.getString("path");
    // A path given as "MAS/Router" becomes "/MAS/Router".
    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    login = connection.getString("login");
    password = connection.getString("password");
    sender = connection.getString("sender");

    // The password is logged only as a mask.
    log.info("ZagruzkaGate props: "
            + "protocol: {}, "
            + "host: {}, "
            + "port: {}, "
            + "path: {}, "
            + "login: {}, "
            + "password: {}, "
            + "method: {}", protocol, host, port, path, login, "********", method);

    // Runs after every connection field above has been assigned.
    configure(POOL_SIZE);
  }

  @Override
  public String execute(final HttpRequestBase method) throws NgwException {

    try (CloseableHttpResponse response = httpClient.execute(method)) {
      final StatusLine statusLine = response.getStatusLine();
      final HttpEntity entity = response.getEntity();

      int statusCode = statusLine.getStatusCode();
      // On a non-200 reply the status code itself is returned as text, for example "401", which
      // sendTextSms parses and maps to LOGIN_INVALID.
      if (statusCode != HttpStatus.SC_OK) {
        final String errText = "Error while requesting sending sms. " + "Error code: " + statusCode + ", status " + statusLine.getReasonPhrase();
        log.error(errText);
        //warning: consume method consumes entity content in a stream
        EntityUtils.consume(entity);
        return "" + statusCode;
      }

      return EntityUtils.toString(entity);
    } catch (IOException e) {
      // A connect timeout becomes CONNECTION_TIMEOUT; every other I/O error, and any other
      // exception below, becomes FAILED.
      if (e instanceof ConnectTimeoutException) {
        final String errText = "Gateway ZagruzkaGate is unavailable. ";
        log.error(errText);
        throw new NgwException(StatusCode.CONNECTION_TIMEOUT, e, new Object[]{errText});
      } else {
        final String errText = "Execute error ";
        log.error(errText, e);
        throw new NgwException(StatusCode.FAILED, e, new Object[]{errText});
      }
    } catch (Exception e) {
      final String errText = "Execute error ";
      log.error("Execute error ", e);
      throw new NgwException(StatusCode.FAILED, e, new Object[]{errText});
    } finally {
      // Runs on every path, after the try-with-resources block has already closed the response.
      method.releaseConnection();
    }
  }

  /**
   * Handling a text message.
   *
   * @param item - Message.
   * @return - message sending status.
   */
  public CodeDetail sendTextSms(final Message item) throws NgwException {
    String message = item.getText();
    String phoneNumber = item.getPhone();
    String result;

    // Sized for the five parameters put below.
    Map<String, String> parameterMap = new HashMap<>(HASH_MAP_PAR_SIZE);
    parameterMap.put(REQUEST_PAR_CLIENT_ID, phoneNumber);
    parameterMap.put(REQUEST_PAR_MESSAGE, message);
    parameterMap.put(REQUEST_PAR_PASS, password);
    parameterMap.put(REQUEST_PAR_SERVICE_ID, login);
    parameterMap.put(REQUEST_PAR_SOURCE, sender);

    // The gateway name and the beforeSend record are set before the request, so a failed send is
    // recorded against this gate by onError.
    item.setGatewayName(gateName);
    DbTools.beforeSend(item);

    try {
      result = sendGet(parameterMap);
    } catch (NgwException e) {
      log.error("PhoneNumber: {}", phoneNumber, e);
      DbTools.onError(item, e.toString());
      throw e;
    }

    log.info("Message sent on phone: {}, text: {}", phoneNumber, message);

    // A body starting with "OK" is success, and the whole body is kept as the message description.
    if (result.startsWith("OK")) {
      final String successResultText = phoneNumber + ". Message '" + message + "'is sent successfully.";
      item.setDescription(result);
      DbTools.afterSend(item);
      log.info(successResultText);
      return new CodeDetail(successResultText);
    } else {
      // A non-numeric body parses to 0, which maps to UNKNOWN_ERROR; a number not listed in
      // ZagruzkaError is reported with the raw reply.
      final int intResult = NumberUtils.toInt(result);
      // A numeric body of exactly 200 also counts as success, and the code is saved on the
      // message.
      if (intResult == 200) {
        log.info(phoneNumber + ". Message is sent successfully, code: {}", intResult);
        item.setCode(intResult);
        DbTools.afterSend(item);
        return new CodeDetail("Sms delivered successfully on ZagruzkaGate");
      } else {
        item.setCode(intResult);
        final ZagruzkaError zagruzkaError;
        try {
          // For example "408" maps to RATE_LIMIT, whose text is both recorded and thrown.
          zagruzkaError = ZagruzkaError.fromIndex(intResult);
        } catch (IllegalArgumentException e) {
          DbTools.onError(item, result);
          log.error("Received unknown code: {} for {}", result, phoneNumber);
          throw new NgwException(StatusCode.ERROR_FROM_SMS_SERVICE, result);
        }
        DbTools.onError(item, zagruzkaError.getText());
        log.error("Received error: {} for {}", zagruzkaError.getText(), phoneNumber);
        throw new NgwException(StatusCode.ERROR_FROM_SMS_SERVICE, zagruzkaError.getText());
      }
    }
  }

}
