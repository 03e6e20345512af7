/*
 * Supplies the phone numbers configured for incoming SMS when the SMPP config is selected. The
 * list is read once from the SMPP gateway's config in the constructor and is returned on every
 * call.
 */
package org.cyberix.softwlc.notification.service.sms.smpp;

import com.typesafe.config.Config;

import java.util.List;

import org.cyberix.softwlc.notification.object.Gateway;
import org.cyberix.softwlc.notification.object.GatewayConfigurationHolder;
import org.cyberix.softwlc.notification.service.IncomingSmsGateway;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Registered only when sms.incoming.config equals the SMPP config name; otherwise no bean of this
 * class exists.
 */
@Component
@ConditionalOnProperty(value = "sms.incoming.config",
        havingValue = SmppConstants.GATEWAY_CONFIG)
public class SmppIncomingSmsGateway implements IncomingSmsGateway {

    private final List<String> numbersForIncomingSms;

    public SmppIncomingSmsGateway(GatewayConfigurationHolder configHolder) {

        Gateway gateway = configHolder.getGateway(SmppConstants.GATEWAY_CONFIG);
        Config config = gateway.getConfig();
        // If the path is missing or is not a string list, Typesafe Config throws and startup
        // fails.
        numbersForIncomingSms = config.getStringList("common.incoming_sms_numbers");
    }

    /**
     * Получить список номеров для входящих SMS
     */
    @Override
    public List<String> getNumbersForIncomingSms() {

        return numbersForIncomingSms;
    }
}
