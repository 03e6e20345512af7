/*
 * Sends text SMS through an HTTP gateway from one shared, lazily created instance. init reads the
 * connection block of a Config, normalizes host, protocol, method and path, stores the credentials
 * and passes a pool size to the base client. init must run before sendTextSms, because login and
 * password stay null until then. Each send builds a parameter map, tags the message with a
 * generated id and the gateway name, records it through DbTools before and after the call, and
 * turns transport failures or non-OK replies into NgwException.
 */
package org.cyberix.softwlc.notification.service.sms.http.sevensky;

import com.typesafe.config.Config;

import java.util.HashMap;
import java.util.Map;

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
 * Singleton for Sending sms to 7Sky SMS gate.
 */
public final class SevenSkyGate extends AHttpClient implements SmsGate {

  private static final Logger log = LoggerFactory.getLogger(SevenSkyGate.class);

  /**
   * Query parameter names; sendTextSms puts one entry per name, seven in all, which matches the
   * map's initial capacity.
   */
  private static final String REQUEST_PAR_COMMAND = "command";
  private static final String REQUEST_PAR_LOGIN = "login";
  private static final String REQUEST_PAR_PASSWORD = "password";
  private static final String REQUEST_PAR_SUBNO = "subno";
  private static final String REQUEST_PAR_TEXT = "text";
  private static final String REQUEST_PAR_SPACE = "space";
  private static final String REQUEST_PAR_SMS_ID = "sms_id";

  // sms parameters
  private final String command = "send";
  private final String prefixId = "ES";

  // sms parameters
  private volatile String space = "SevenSky";
  // connection
  private volatile String login;
  private volatile String password;

  /**
   * Volatile so that the double-checked locking in getInstance cannot hand a partly built gate to
   * another thread.
   */
  private static volatile SevenSkyGate instance = null;

  private SevenSkyGate() {
    path = ("/pay/Sms");
    method = ("GET");
    protocol = ("https");
  }

  /**
   * The second null test inside the lock stops two threads that both saw null from each creating
   * an instance.
   */
  public static SevenSkyGate getInstance() {
    if (instance == null) {
      synchronized (SevenSkyGate.class) {
        if (instance == null) {
          instance = new SevenSkyGate();
        }
      }
    }
    return instance;
  }

  /**
   * Initializes 7Sky Gate with given params.
   *
   * @param config     Gate config
   */
  @Override
  public synchronized void init(Config config) {
    // connection params
    Config connectionConfig = config.getConfig("connection");
    host = (connectionConfig.getString("host"));
    if (host.isEmpty()) {
      host = ("127.0.0.1");
    }
    // A missing or unrecognized protocol falls back to https; the regex accepts only all-lower or
    // all-upper spellings, so "Https" also becomes https.
    protocol = (connectionConfig.hasPath("protocol") ? connectionConfig.getString("protocol") : "");
    if (!protocol.matches("(http|HTTP|https|HTTPS)")) {
      protocol = "https";
    }
    // Read without hasPath, so a missing key makes getString throw; an unmatched value such as
    // "put" becomes GET.
    method = (connectionConfig.getString("method"));
    if (!method.matches("(post|POST|get|GET)")) {
      method = "GET";
    }
    port = (connectionConfig.getInt("port"));
    path = (connectionConfig.getString("path"));
    // Guarantees a leading slash, so "pay/Sms" becomes "/pay/Sms".
    if (!path.startsWith("/")) {
      path = ("/" + path);
    }
    checkCert = (connectionConfig.getBoolean("secure"));

    login = (connectionConfig.getString("login"));
    password = (connectionConfig.getString("password"));

    log.info("7Sky Gate props: protocol: {}, host: {}, port: {}, path: {}, login: {}, method: {}",
        protocol, host, port, path, login, method);
    int poolSize = 50;
    configure(poolSize);
  }

  @Override
  public CodeDetail sendTextSms(final Message message) throws NgwException {

    final String phoneNumber = message.getPhone();
    final String text = message.getText();
    // Example: phone 79001234567 sent at millisecond 1000 gives the id ES790012345671000; two
    // sends to one number within the same millisecond get the same id.
    final String smsId = prefixId + phoneNumber + System.currentTimeMillis();

    Map<String, String> parameterMap = new HashMap<>(7);
    parameterMap.put(REQUEST_PAR_COMMAND, command);
    parameterMap.put(REQUEST_PAR_LOGIN, login);
    parameterMap.put(REQUEST_PAR_PASSWORD, password);
    parameterMap.put(REQUEST_PAR_SPACE, space);
    parameterMap.put(REQUEST_PAR_SUBNO, phoneNumber);
    parameterMap.put(REQUEST_PAR_TEXT, text);
    parameterMap.put(REQUEST_PAR_SMS_ID, smsId);
    message.setMessageId(smsId);
    message.setGatewayName(getName());
    // Called before the request; after it, the exception path and the non-OK path call onError and
    // the OK path calls afterSend.
    DbTools.beforeSend(message);
    String result;
    try {
      if (isPost()) {
        result = sendPost(parameterMap);
      } else {
        result = sendGet(parameterMap);
      }
    } catch (Exception ex) {
      log.error("Error sending sms to {}. Error: '{}'", phoneNumber, ex.getMessage());
      DbTools.onError(message, ex.getMessage());
      // no sense to wait for timeout
      throw new NgwException(StatusCode.FAILED, ex, phoneNumber + ". Failed to send command on gate. Reason: ",
          ex.getMessage());
    }
    // Success is judged only by a case-sensitive "OK" prefix, and the whole reply is kept as the
    // description. Any other reply, such as "ERROR auth", goes to onError and is thrown as
    // ERROR_FROM_SMS_SERVICE.
    if (result.startsWith("OK")) {
      message.setDescription(result);
      DbTools.afterSend(message);
      log.info("Sms sent to {}, with text: '{}'", phoneNumber, text);
      return new CodeDetail(StatusCode.SUCCESS.getText());
    }

    String errortext = String.format("Error sending sms on number %s. Error from 7Sky Gate: '%s'", phoneNumber,
        result);
    log.error(errortext);
    DbTools.onError(message, result);
    throw new NgwException(StatusCode.ERROR_FROM_SMS_SERVICE, errortext);
  }

  @Override
  public String getName() {
    return "SevenSkyGate";
  }

}
