/*
 * Plugs this gateway into the generic factory: init passes the config to the shared RtkGate
 * instance, and each gate it creates is a thin RtkSender that forwards to that same instance.
 */
package org.cyberix.softwlc.notification.service.sms.http.rtk;

import com.typesafe.config.Config;

import org.cyberix.softwlc.notification.service.sms.SmsGate;
import org.cyberix.softwlc.notification.service.sms.SmsGatewayFactoryImpl;

public final class RtkGatewayFactory extends SmsGatewayFactoryImpl {

    @Override
    public void init(Config config) {
        RtkGate.getRtkInstance().init(config);
    }

    @Override
    public SmsGate createSmsGate() {
        return new RtkSender();
    }
}
