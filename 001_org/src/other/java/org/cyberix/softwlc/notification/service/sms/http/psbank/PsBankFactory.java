/*
 * Connects PsBankClient to the factory framework: init fills the client's static settings, and
 * each createSmsGate call then builds a new client. A constructor failure is logged and turned
 * into a null return, so callers receive null instead of an exception.
 */
package org.cyberix.softwlc.notification.service.sms.http.psbank;

import com.typesafe.config.Config;

import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.sms.SmsGate;
import org.cyberix.softwlc.notification.service.sms.SmsGatewayFactoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PsBankFactory extends SmsGatewayFactoryImpl {
    private static final Logger log = LoggerFactory.getLogger(PsBankFactory.class);

    @Override
    public void init(final Config config) throws NgwException {
        PsBankClient.init(config);
    }

    @Override
    public SmsGate createSmsGate() {
        try {
            return new PsBankClient();
        } catch (NgwException e) {
            log.error("Failed to create 'PsBank' client", e);
            return null;
        }
    }
}
