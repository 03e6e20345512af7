/*
 * Stores the Config given to init and builds a new NetPingSnmpGate from it on each createSmsGate
 * call, so init must come first.
 */
package org.cyberix.softwlc.notification.service.sms.snmp;

import com.typesafe.config.Config;

import org.cyberix.softwlc.notification.service.sms.SmsGate;
import org.cyberix.softwlc.notification.service.sms.SmsGatewayFactoryImpl;

/**
 * Фабрика для SNMP.
 */
public final class NetPingGatewayFactory extends SmsGatewayFactoryImpl {
    private Config config;

    @Override
    public void init(Config config) {
        this.config = config;
    }

    @Override
    public SmsGate createSmsGate() {
        return new NetPingSnmpGate(config);
    }
}
