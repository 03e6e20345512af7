/*
 * Turns incoming calls reported over RADIUS accounting into incoming-call events. init reads the
 * "connection" and "common" sections, checks the shared secret and the phone prefix, and starts a
 * SbcRadiusReceiver on the configured port. The receiver calls incomingCall on its own thread, and
 * incomingCall normalizes the number and hands it to the NotificationGw incoming event processor.
 * The gate made by createSmsGate can only describe itself and cannot send. close stops the
 * receiver when the bean is destroyed.
 */
package org.cyberix.softwlc.notification.service.sms.radius.sbc;

import com.typesafe.config.Config;

import java.net.SocketException;
import java.util.Collections;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.notification.GatewayInfo;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.NotificationGw;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.sms.SmsGate;
import org.cyberix.softwlc.notification.service.sms.SmsGatewayFactoryImpl;

public class RtkSbcFactory extends SmsGatewayFactoryImpl {

  private final PhoneNumberNormalizer phoneNormalizer = new PhoneNumberNormalizer();
  private String phonePrefix;
  private SbcRadiusReceiver receiver;


  @Override
  public void init(Config config) throws NgwException {
    Config connection = config.getConfig("connection");
    Config common = config.getConfig("common");

    int port = connection.getInt("port");
    String secret = connection.getString("secret");
    // Checked before the socket is opened, so a missing secret fails init without binding the
    // port.
    if (StringUtils.isEmpty(secret)) {
      throw new NgwException("RADIUS shared secret is not specified");
    }

    String prefix = common.getString("prefix");
    // An empty prefix is allowed; values such as "+7" or "7a" are rejected.
    if (!prefix.isEmpty() && !StringUtils.isNumeric(prefix)) {
      throw new NgwException("Phone number prefix must be numeric: " + prefix);
    }
    phonePrefix = prefix;

    receiver = new SbcRadiusReceiver(port, secret, this::incomingCall);

    try {
      receiver.start();
    } catch (SocketException e) {
      throw new NgwException(e);
    }
  }

  @PreDestroy
  public void close() {
    try {
      receiver.stop();
    } catch (InterruptedException ex) {
      // Ignore interruption
    }
  }

  /**
   * Runs on the receiver thread; for example "89001234567" becomes "79001234567" before it is
   * passed on.
   */
  private void incomingCall(String rawPhone) {
    String phone = phoneNormalizer.normalize(rawPhone);
    NotificationGw.getInstance().getIncomingEventProcessor().processIncomingCall(phone);
  }

  @Override
  public SmsGate createSmsGate() {
    return new SmsGate() {

      @Override
      public String getName() {
        return "RtkSbc";
      }

      @Override
      public GatewayInfo getInfo() {
        return new GatewayInfo(
                getName(),
                false, false,
                false, true,
                Collections.emptyList(),
                numbersForIncomingCalls
        );
      }

      @Override
      public CodeDetail sendTextSms(Message message) {
        // This gate only reports incoming calls, so sending a message always throws.
        throw new UnsupportedOperationException();
      }

    };
  }
}
