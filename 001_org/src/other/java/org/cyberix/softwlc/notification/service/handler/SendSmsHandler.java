/*
 * Validates a phone number, stores the SMS as a message record, and sends it through a gateway
 * borrowed from a shared pool. The stored record supplies the ssid and domain used for sending,
 * and its id is returned to the caller. RTK gateways send either parametrized or full text, chosen
 * from the request and a portal setting; any other gateway gets the plain text send.
 */
package org.cyberix.softwlc.notification.service.handler;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.database.jooq.MessagesDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.service.pool.SmsGatewayPool;
import org.cyberix.softwlc.notification.service.sms.SmsGate;
import org.cyberix.softwlc.notification.service.sms.http.rtk.RtkGate;
import org.cyberix.softwlc.notification.service.sms.http.rtk.RtkSender;
import org.cyberix.softwlc.notification.sms.SendSmsRequest;
import org.cyberix.softwlc.notification.sms.SendSmsResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SendSmsHandler extends SyncRequestHandler<SendSmsRequest, SendSmsResponse> {

  private static final Logger log = LoggerFactory.getLogger(SendSmsHandler.class);

  private final SmsGatewayPool gatewayPool;
  private final MessagesDao messagesDao;

  public SendSmsHandler(NgwDatabase database, SmsGatewayPool gatewayPool) {
    this.messagesDao = database.getMessagesDao();
    this.gatewayPool = gatewayPool;
  }

  @Override
  protected SendSmsResponse process(RequestContext<SendSmsRequest, ?> context) throws Exception {

    SendSmsRequest request = context.getRequest();
    // Only a leading plus is removed, so "+123" becomes "123". isNumeric then rejects null, empty
    // input and anything containing other characters, such as "12 3".
    String phone = StringUtils.removeStart(request.getPhone(), "+");
    String pass = request.getPassword();
    String timeOut = request.getSessionTimeout();
    String text = request.getText();
    String type = request.getType();
    boolean preferParametrizedSending = request.getPreferParametrizedSending();

    if (!StringUtils.isNumeric(phone)) {
      throw new NgwException(StatusCode.INCORRECT_PHONE, "Phone must be numeric");
    }

    Message message = new Message();

    ClientInfo clientInfo = request.getClientInfo();
    if (clientInfo != null) {
      message.setSsid(clientInfo.getSsid());
      message.setDomain(clientInfo.getDomain());
      message.setPortal(clientInfo.getPortal());
      message.setGeoDomain(clientInfo.getGeoDomain());
    }
    message.setPhone(phone);
    message.setText(text);
    message.setType(type);

    // save message to database
    message = messagesDao.setMessage(message);

    String ssid = message.getSsid();
    String domain = message.getDomain().toDomainString();

    log.debug("Borrowing sms gateway from pool...");
    // Borrowed outside the try, so returnObject in the finally block runs only for a gateway that
    // was actually obtained.
    SmsGate smsGate = gatewayPool.borrowObject();
    log.debug("Borrowed sms gateway from pool...");

    try {
      if (smsGate instanceof RtkSender) { // if it's RTK Sms gate
        // Parametrized sending is tried only when the portal setting does not force full text and
        // the client prefers it.
        if (!RtkGate.getRtkInstance().isSendFullTextSmsFromPortal() && preferParametrizedSending) {
          try {
            checkMandatoryParamIsNotLeft(domain, "domain");
            checkMandatoryParamIsNotLeft(pass, "password");
            checkMandatoryParamIsNotLeft(ssid, "ssid");

            ((RtkSender) smsGate).sendSms(message, phone, pass, ssid, timeOut, domain);
          } catch (NgwException e) {
            checkMandatoryParamIsNotLeft(text, "text");

            ((RtkSender) smsGate).sendSms(message, "1", phone, text, domain);
          }
        } else {
          checkMandatoryParamIsNotLeft(text, "text");

          ((RtkSender) smsGate).sendSms(message, "1", phone, text, domain);
        }
      } else {
        checkMandatoryParamIsNotLeft(text, "text");

        smsGate.sendTextSms(message);
      }
    } finally {
      gatewayPool.returnObject(smsGate);
    }

    return new SendSmsResponse(message.getId());
  }

  /**
   * Only null counts as missing; an empty string passes.
   */
  protected void checkMandatoryParamIsNotLeft(String attribute, String attrName)
      throws NgwException {
    if (attribute == null) {
      throw new NgwException(
          StatusCode.INCORRECT_PARAM_VALUE, "No mandatory parameter '" + attrName + "'");
    }
  }
}
