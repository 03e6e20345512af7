/*
 * Keeps the Config passed to init and gives it to each new SmsScriptSender, so init must run
 * before createSmsGate, or the sender is built with a null config.
 */
package org.cyberix.softwlc.notification.service.sms.script;

import com.typesafe.config.Config;

import org.cyberix.softwlc.notification.service.sms.SmsGate;
import org.cyberix.softwlc.notification.service.sms.SmsGatewayFactoryImpl;

/**
 * Фабрика для внешнего скрипта.
 *
 */
public final class SmsScriptFactory extends SmsGatewayFactoryImpl {
    private Config config;

    @Override
    public void init(Config config) {
        this.config = config;
    }

    @Override
    public SmsGate createSmsGate() {
        return new SmsScriptSender(config);
    }
}
