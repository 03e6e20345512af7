package org.cyberix.softwlc.notification.service;

import java.util.List;

/** Interface for incoming call gateways */
public interface IncomingCallGateway {
  /**
   * Gets list of numbers for incoming calls
   *
   * @return list of numbers
   */
  List<String> getNumbersForIncomingCalls();
}
