/*
 * Creates CallGateway instances; init sets the factory up from a Config and may fail with
 * NgwException.
 */
package org.cyberix.softwlc.notification.service.call;

import com.typesafe.config.Config;

import org.cyberix.softwlc.notification.exception.NgwException;

public interface CallGateFactory {

    void init(Config config) throws NgwException;

    CallGateway createCallGate();
}
