/*
 * Thin per-caller wrapper: each method forwards unchanged to the single SevenSkyGate instance, so
 * all senders share its connection settings and pool and keep no state of their own. Calls made
 * before the factory's init reach a gate whose login and password are still unset.
 */
package org.cyberix.softwlc.notification.service.sms.http.sevensky;

import java.util.List;

import org.cyberix.softwlc.notification.GatewayInfo;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.sms.SmsGateImpl;

/**
 * Sending sms to 7Sky gate. Singleton ({@link SevenSkyGate SevenSkyGate}).
 */
public class SevenSkySender extends SmsGateImpl {

  @Override
  public CodeDetail sendTextSms(Message message) throws NgwException {
    return SevenSkyGate.getInstance().sendTextSms(message);
  }

  @Override
  public List<String> getIncomingSmsNumbersList() throws NgwException {
    return SevenSkyGate.getInstance().getIncomingSmsNumbersList();
  }

  @Override
  public List<String> getIncomingCallNumbersList() throws NgwException {
    return SevenSkyGate.getInstance().getIncomingCallNumbersList();
  }

  @Override
  public GatewayInfo getInfo() {
    return SevenSkyGate.getInstance().getInfo();
  }

  @Override
  public String getBalance() throws NgwException {
    return SevenSkyGate.getInstance().getBalance();
  }

  /**
   * Forwards to the shared gate, so whatever it does affects every sender at once.
   */
  @Override
  public void destroyGate() {
    SevenSkyGate.getInstance().destroyGate();
  }

}
