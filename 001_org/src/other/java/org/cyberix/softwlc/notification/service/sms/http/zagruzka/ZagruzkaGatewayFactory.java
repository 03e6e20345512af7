/*
 * Wires the Zagruzka gate into the factory: init configures the one shared ZagruzkaGate, and every
 * gate created is a new ZagruzkaSender that forwards to it.
 */
package org.cyberix.softwlc.notification.service.sms.http.zagruzka;

import com.typesafe.config.Config;

import org.cyberix.softwlc.notification.service.sms.SmsGate;
import org.cyberix.softwlc.notification.service.sms.SmsGatewayFactoryImpl;

public final class ZagruzkaGatewayFactory extends SmsGatewayFactoryImpl {

  @Override
  public void init(final Config config) {
    ZagruzkaGate.getZagruzkaInstance().init(config);
  }

  @Override
  public SmsGate createSmsGate() {
    return new ZagruzkaSender();
  }

}
