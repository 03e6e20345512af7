package org.cyberix.softwlc.notification.service;

import org.cyberix.softwlc.notification.GatewayInfo;
import org.cyberix.softwlc.notification.exception.NgwException;

/** The interface for outgoing call gateways */
public interface OutgoingCallGateway {
  /**
   * Execute outgoing call dialing to phone number
   *
   * @param phone phone number
   * @return call id
   * @throws NgwException if error occurred
   */
  default String executeCall(final String phone) throws NgwException {
    // Gateways that cannot dial inherit this. It throws an unchecked exception, not NgwException,
    // so callers that catch only NgwException will not handle it.
    throw new UnsupportedOperationException();
  }

  /**
   * Gets information about gateway.
   *
   * @return gateway information
   */
  GatewayInfo getInfo();

  /**
   * Gets name of gateway.
   *
   * @return gateway name
   */
  String getName();

  /** Closing and destroying gateway */
  void destroyGate();
}
