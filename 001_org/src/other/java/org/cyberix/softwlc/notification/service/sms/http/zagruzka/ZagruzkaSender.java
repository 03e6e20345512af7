/*
 * Adapts the shared ZagruzkaGate to the SmsGateImpl contract. Each overridden method forwards to
 * the singleton, so all senders share one configuration. Sending relies on the factory's init
 * having run first; otherwise the gate still holds its placeholder login, password and sender.
 */
package org.cyberix.softwlc.notification.service.sms.http.zagruzka;

import java.util.List;

import org.cyberix.softwlc.notification.GatewayInfo;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.sms.SmsGateImpl;

public class ZagruzkaSender extends SmsGateImpl {

  @Override
  public CodeDetail sendTextSms(final Message message) throws NgwException {
    return ZagruzkaGate.getZagruzkaInstance().sendTextSms(message);
  }

  @Override
  public List<String> getIncomingSmsNumbersList() throws NgwException {
    return ZagruzkaGate.getZagruzkaInstance().getIncomingSmsNumbersList();
  }

  @Override
  public List<String> getIncomingCallNumbersList() throws NgwException {
    return ZagruzkaGate.getZagruzkaInstance().getIncomingCallNumbersList();
  }

  @Override
  public GatewayInfo getInfo() {
    return ZagruzkaGate.getZagruzkaInstance().getInfo();
  }

  @Override
  public String getBalance() throws NgwException {
    return ZagruzkaGate.getZagruzkaInstance().getBalance();
  }

  @Override
  public void destroyGate() {
    // Acts on the instance that every sender uses, not on one belonging to this sender.
    ZagruzkaGate.getZagruzkaInstance().destroyGate();
  }

}
