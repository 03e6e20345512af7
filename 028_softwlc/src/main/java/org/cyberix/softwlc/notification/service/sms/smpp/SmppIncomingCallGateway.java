/*
 * Supplies the phone numbers configured for incoming calls when the SMPP config is selected. The
 * list is read once, at construction, from the SMPP gateway's config. It is then returned as is on
 * every call, so changes to the config after startup are not seen.
 */
package org.cyberix.softwlc.notification.service.sms.smpp;

import com.typesafe.config.Config;

import java.util.List;

import org.cyberix.softwlc.notification.object.Gateway;
import org.cyberix.softwlc.notification.object.GatewayConfigurationHolder;
import org.cyberix.softwlc.notification.service.IncomingCallGateway;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Created only when call.incoming.config equals the SMPP config name.
 */
@Component
@ConditionalOnProperty(value = "call.incoming.config",
        havingValue = SmppConstants.GATEWAY_CONFIG)
public class SmppIncomingCallGateway implements IncomingCallGateway {

    private final List<String> numbersForIncomingCalls;

    public SmppIncomingCallGateway(GatewayConfigurationHolder configHolder) {

        // The same name also gates this bean's creation, so the bean and its config entry always
        // refer to the same gateway.
        Gateway gateway = configHolder.getGateway(SmppConstants.GATEWAY_CONFIG);
        Config config = gateway.getConfig();
        // If the path is missing or is not a list of strings, Typesafe Config throws and bean
        // creation fails.
        numbersForIncomingCalls = config.getStringList("common.incoming_call_numbers");
    }

    /**
     * Получить список номеров для входящих звонков
     */
    @Override
    public List<String> getNumbersForIncomingCalls() {

        return numbersForIncomingCalls;
    }
}
