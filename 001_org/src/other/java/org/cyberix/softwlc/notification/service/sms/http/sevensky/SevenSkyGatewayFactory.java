/*
 * Configures the shared SevenSkyGate through init and returns a new SevenSkySender from each
 * createSmsGate call; every sender forwards to that same singleton, so init has to run before any
 * send.
 */
package org.cyberix.softwlc.notification.service.sms.http.sevensky;

import com.typesafe.config.Config;

import org.cyberix.softwlc.notification.service.sms.SmsGate;
import org.cyberix.softwlc.notification.service.sms.SmsGatewayFactoryImpl;

/**
 * Create instances for Sms.
 */
public final class SevenSkyGatewayFactory extends SmsGatewayFactoryImpl {
  
  @Override
  public void init(Config config) {
    SevenSkyGate.getInstance().init(config);
  }

  @Override
  public SmsGate createSmsGate() {
    return new SevenSkySender();
  }
}
