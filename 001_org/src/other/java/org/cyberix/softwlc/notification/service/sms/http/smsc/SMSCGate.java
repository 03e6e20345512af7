/*
 * Sends SMS and reads the balance through an Smsc client built from Lombok-generated bean
 * properties. Callers set login, password and the other fields, then call initAPI, which passes
 * them into a new client; a later change to those fields does not reach that client until initAPI
 * runs again. sendTextSms records the message through DbTools, reads the client's string-array
 * reply and maps it to either a recorded success or an NgwException. Both public operations refuse
 * to run while the client, login or password is null.
 */
package org.cyberix.softwlc.notification.service.sms.http.smsc;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.math.NumberUtils;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.database.jooq.MessagesDao;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.NotificationGw;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.db.DbTools;
import org.cyberix.softwlc.notification.service.sms.SmsGateImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for sending sms with smsc.ru gate.
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SMSCGate extends SmsGateImpl {

  private static final Logger log = LoggerFactory.getLogger(SMSCGate.class);

  // Api params
  private String login = null;
  private String password = null;
  private String charset = "utf-8";
  private boolean post = false;
  private boolean translit = false;
  // other
  private String sender = "";
  private final int format = 0;
  private String protocol = "http";

  private Smsc smsInstance = null;
  /**
   * Fetched in the constructor, so NotificationGw's database has to be reachable whenever a gate
   * is constructed.
   */
  private final MessagesDao messagesDao;

  public SMSCGate() {
    messagesDao = NotificationGw.getInstance().getDatabase().getMessagesDao();
  }

  public void initAPI() {
    // init API
    smsInstance = new Smsc(login, password, charset, protocol);
  }

  @Override
  public CodeDetail sendTextSms(Message message) throws NgwException {

    // Checks the current login and password fields, not the values the client was built with.
    if (smsInstance != null && login != null && password != null) {

      String phoneNumber = message.getPhone();
      String time = "";
      String query = "";

      log.debug("Sending message {} to {}", message, phoneNumber);
      message.setGatewayName(getName());
      DbTools.beforeSend(message);

      // time and query go out as empty strings, and the message's own id is passed along with its
      // text.
      String[] ret = smsInstance.sendSms(phoneNumber, message.getText(), translit,
          time, message.getId(), format, sender, query);

      // ret[2] = cost
      // ret[3] = balance
      try {
        // ret[1] is the part count on success and a negated error code on failure; toInt turns
        // null or unparsable text into 0, which takes the unknown-code path. For example, "-7"
        // gives errorCode 7 (PHONE_INVALID), while "2" means two parts were sent.
        int answerCode = NumberUtils.toInt(ret[1]);
        if (answerCode <= 0) {
          // A negative or zero answer is an error; its magnitude indexes SmscError. A value of 0
          // or above 9 makes fromIndex throw IllegalArgumentException, reported as an unknown code.
          int errorCode = Math.abs(answerCode);
          final SmscError smscError;
          try {
            smscError = SmscError.fromIndex(errorCode);
          } catch (IllegalArgumentException ex) {
            String errorText = phoneNumber + ". Received unknown error code: " + errorCode;
            log.error(errorText);
            DbTools.onError(message, errorText);
            throw new NgwException(StatusCode.ERROR_FROM_SMS_SERVICE, phoneNumber,
                    ". Received unknown error code: ", String.valueOf(errorCode));
          }
          DbTools.onError(message, smscError.getText());
          throw new NgwException(StatusCode.ERROR_FROM_SMS_SERVICE, phoneNumber,
                  ". Received error code: ", smscError.getText());
        }
        String cost = ret[2];
        long idFromGate = NumberUtils.toLong(ret[0]);

        String msg = "Sms is sent successfully on " + getName() + ", phone: "
            + phoneNumber + ". ID: " + idFromGate
            + ", parts in SMS: " + answerCode
            + ", cost: " + cost + ", balance: " + ret[3];
        log.debug(msg);
        // The same part count is stored both as the parts sent and as the message code.
        message.setPartsSent(answerCode);
        message.setCode(answerCode);
        DbTools.afterSend(message);
        return new CodeDetail(msg);
      } catch (ArrayIndexOutOfBoundsException ex) {
        String errorText = phoneNumber
            + ". Smsc didn't return any value. Is internet connection stable?";
        log.error(errorText);
        DbTools.onError(message, errorText);
        throw new NgwException(StatusCode.FAILED, errorText);
      }

    } else {
      // api not initialized
      throw new NgwException(StatusCode.SMS_API_NOT_INITIALIZED,
          "Sms API is not initialized. Check login and password in smsc.conf");
    }

  }

  /**
   * Get balance.
   *
   * @return message
   * @throws NgwException if the API is not initialized
   */
  @Override
  public String getBalance() throws NgwException {
    // Same guard as sendTextSms; on success the client's raw balance string is wrapped, so
    // "150.00" becomes "smsc.ru balance: 150.00 rub".
    if (smsInstance != null && login != null && password != null) {

      String balance = smsInstance.getBalance();
      String result = String.format("smsc.ru balance: %s rub", balance);
      log.info(result);
      return result;

    } else {
      // api not initialized
      log.error("Sms API not initialized!");
      throw new NgwException(StatusCode.SMS_API_NOT_INITIALIZED,
          "Sms API is not initialized. Check login and password in smsc_gate.con");
    }
  }
}
