/*
 * Places a call to a phone number and returns a string result, reports its name and info, and
 * releases its resources in destroyGate.
 */
package org.cyberix.softwlc.notification.service.call;

import org.cyberix.softwlc.notification.GatewayInfo;
import org.cyberix.softwlc.notification.exception.NgwException;

public interface CallGateway {
    String executeCall(String phone) throws NgwException;
    GatewayInfo getInfo();
    String getName();
    void destroyGate();
}
