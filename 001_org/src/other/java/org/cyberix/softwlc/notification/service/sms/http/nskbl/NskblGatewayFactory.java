/*
 * Binds the shared NskblGateway to the factory framework: init configures that one instance, and
 * createSmsGate wraps it in a new SmsGateSender on each call, so all senders share one
 * configuration.
 */
package org.cyberix.softwlc.notification.service.sms.http.nskbl;

import com.typesafe.config.Config;

import org.cyberix.softwlc.notification.service.sms.SmsGate;
import org.cyberix.softwlc.notification.service.sms.SmsGateSender;
import org.cyberix.softwlc.notification.service.sms.SmsGatewayFactoryImpl;

public final class NskblGatewayFactory extends SmsGatewayFactoryImpl {
    private final NskblGateway gate = NskblGateway.getInstance();

    @Override
    public void init(final Config config) {
        gate.init(config);
    }

    @Override
    public SmsGate createSmsGate() {
        return new SmsGateSender(gate);
    }
}
