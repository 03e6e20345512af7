package org.cyberix.softwlc.notification.service;

import java.util.List;

/** Interface for incoming sms gateways */
public interface IncomingSmsGateway {
  /**
   * Gets list of numbers for incoming sms
   *
   * @return list of numbers
   */
  List<String> getNumbersForIncomingSms();
}
