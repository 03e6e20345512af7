/*
 * Wires the Kaspib gateway into the factory framework: init configures the shared KaspibGateway
 * singleton, and each createSmsGate call returns a new KaspibSender that delegates to it.
 */
package org.cyberix.softwlc.notification.service.sms.http.kapsib;

import com.typesafe.config.Config;

import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.sms.SmsGate;
import org.cyberix.softwlc.notification.service.sms.SmsGatewayFactoryImpl;

public class KaspibGateFactory extends SmsGatewayFactoryImpl {
    @Override
    public void init(final Config config) throws NgwException {
        KaspibGateway.getKaspibInstance().init(config);
    }

    @Override
    public SmsGate createSmsGate() {
        return new KaspibSender();
    }
}
