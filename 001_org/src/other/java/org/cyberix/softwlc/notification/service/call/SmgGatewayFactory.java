/*
 * Supplies call gateways backed by the shared SmgGateway. init configures the singleton, and each
 * createCallGate returns a new wrapper that delegates to it, so it never returns null.
 */
package org.cyberix.softwlc.notification.service.call;

import com.typesafe.config.Config;

import org.cyberix.softwlc.notification.exception.NgwException;
import org.springframework.stereotype.Component;

@Component
public class SmgGatewayFactory implements CallGateFactory {

    @Override
    public void init(Config config) throws NgwException {
        SmgGateway.getSmgInstance().init(config);
    }

    @Override
    public CallGateway createCallGate() {
        return new SmgGatewayWrapper();
    }
}
