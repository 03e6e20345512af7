/*
 * Builds one ConfigurationInfo that records which notification channels are active, by letting
 * Spring inject each optional gateway through a setter. A setter runs only when a bean of that
 * gateway type exists, so a flag stays at its ConfigurationInfo default when no such gateway is
 * configured. The incoming call and SMS setters also copy the gateway's numbers into the info.
 * Callers read the result through getConfigurationInfo.
 */
package org.cyberix.softwlc.notification.service;

import org.cyberix.softwlc.notification.ConfigurationInfo;
import org.cyberix.softwlc.notification.service.mail.MailGateway;
import org.cyberix.softwlc.notification.service.sms.OutgoingSmsGateway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationInfoHolder {
  private static final Logger log = LoggerFactory.getLogger(ConfigurationInfoHolder.class);

  /**
   * Created once and filled in place by the setters; getConfigurationInfo returns this same
   * instance rather than a new one.
   */
  private final ConfigurationInfo configurationInfo = new ConfigurationInfo();

  /**
   * With required = false Spring skips this setter when no IncomingCallGateway bean exists, so it
   * never sees null.
   */
  @Autowired(required = false)
  public void setIncomingCallGateway(final IncomingCallGateway incomingCallGateway) {
    log.info(
        "Configure incoming call gateway implementation "
            + incomingCallGateway.getClass().getSimpleName());
    configurationInfo.setIncomingCall(true);
    // The numbers are fetched once, during injection, so the gateway must be able to answer at
    // that point.
    configurationInfo.setNumbersForIncomingCalls(incomingCallGateway.getNumbersForIncomingCalls());
  }

  @Autowired(required = false)
  public void setOutgoingCallGateway(final OutgoingCallGateway outgoingCallGateway) {
    log.info(
        "Configure outgoing call gateway implementation "
            + outgoingCallGateway.getClass().getSimpleName());
    configurationInfo.setOutgoingCall(true);
  }

  @Autowired(required = false)
  public void setIncomingSmsGateway(final IncomingSmsGateway incomingSmsGateway) {
    log.info(
        "Configure incoming sms gateway implementation "
            + incomingSmsGateway.getClass().getSimpleName());
    configurationInfo.setIncomingSms(true);
    configurationInfo.setNumbersForIncomingSms(incomingSmsGateway.getNumbersForIncomingSms());
  }

  @Autowired(required = false)
  public void setOutgoingSmsGateway(final OutgoingSmsGateway outgoingSmsGateway) {
    log.info(
        "Configure outgoing sms gateway implementation "
            + outgoingSmsGateway.getClass().getSimpleName());
    configurationInfo.setOutgoingSms(true);
  }

  @Autowired(required = false)
  public void setEmailGateway(final MailGateway mailGateway) {
    log.info("Configure mail gateway implementation " + mailGateway.getClass().getSimpleName());
    configurationInfo.setEmailEnabled(true);
  }

  public ConfigurationInfo getConfigurationInfo() {
    return configurationInfo;
  }
}
