package org.cyberix.softwlc.notification.service.call;

import java.util.Collections;

import org.cyberix.softwlc.notification.GatewayInfo;
import org.cyberix.softwlc.notification.service.OutgoingCallGateway;

/**
 * Base of the outgoing call gateways: the name is the class name, and the info reports outgoing
 * calls only.
 */
public abstract class OutgoingCallGatewayImpl implements OutgoingCallGateway {

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public GatewayInfo getInfo() {
        return new GatewayInfo(getName(), false, true, false, false,
                Collections.emptyList(), Collections.emptyList());
    }
}
