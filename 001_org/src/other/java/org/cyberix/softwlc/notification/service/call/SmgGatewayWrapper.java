/*
 * Delegates every call to the SmgGateway singleton, so all wrappers share one sender and receiver.
 * Destroying any one wrapper stops them for every wrapper.
 */
package org.cyberix.softwlc.notification.service.call;

import org.cyberix.softwlc.notification.GatewayInfo;
import org.cyberix.softwlc.notification.exception.NgwException;

public class SmgGatewayWrapper extends CallGatewayImpl {
    @Override
    public String executeCall(String phone) throws NgwException {
        return SmgGateway.getSmgInstance().executeCall(phone);
    }

    @Override
    public GatewayInfo getInfo() {
        return SmgGateway.getSmgInstance().getInfo();
    }

    @Override
    public void destroyGate() {
        SmgGateway.getSmgInstance().destroyGate();
    }
}
