/*
 * Sends SMS through a device on a serial port. The constructor reads port name and line settings
 * from serial_port.conf and builds one SerialSmsSender that lives as long as the bean. sendMessage
 * hands the phone and text to that sender and turns any exception into NgwException with FAILED.
 * destroyGate closes the port. The bean exists only when sms.outgoing.config equals
 * "serial_port.conf".
 */
package org.cyberix.softwlc.notification.service.sms.serial;

import com.typesafe.config.Config;

import javax.annotation.PreDestroy;

import jssc.SerialPortException;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.object.Gateway;
import org.cyberix.softwlc.notification.object.GatewayConfigurationHolder;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.response.ResponseCodeType;
import org.cyberix.softwlc.notification.service.sms.OutgoingSmsGateway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(value = "sms.outgoing.config",
        havingValue = "serial_port.conf")
public class SerialGatewayOutgoing implements OutgoingSmsGateway {

  private static final Logger log = LoggerFactory.getLogger(SerialGatewayOutgoing.class);
  public static final String GATEWAY_CONFIG = "serial_port.conf";
  private final String name = "SerialGateway";
  private final SerialSmsSender sender;

  public SerialGatewayOutgoing(GatewayConfigurationHolder configuration) {
    Gateway gateway = configuration.getGateway(GATEWAY_CONFIG);
    Config config = gateway.getConfig();

    // All device.* keys are required, and Typesafe Config throws on a missing key or wrong type,
    // failing bean creation.
    int baudRate = config.getInt("device.rate");
    int parity = config.getInt("device.parity");
    int databits = config.getInt("device.databits");
    int stopbits = config.getInt("device.stopbits");
    String port = config.getString("device.port");

    boolean useQuotes = config.getBoolean("device.use_quotes");

    // The constructor takes parity before baud rate, the reverse of the read order above, so
    // swapping the two arguments would misconfigure the line without any error.
    sender = new SerialSmsSender(parity, baudRate, databits, stopbits, useQuotes, port);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public CodeDetail sendMessage(Message message) throws NgwException {

    String phoneNumber = message.getPhone();
    try {
      // PDU mode takes the number in international format, with its leading plus.
      sender.sendSms(message, StringUtils.prependIfMissing(phoneNumber, "+"), message.getText(), 0, true);
    } catch (Exception e) {
      String error = "Exception occurred while sending message to " + phoneNumber;
      throw new NgwException(StatusCode.FAILED, e, new Object[]{error});
    }

    // A success result is built only when sendSms returned normally.
    CodeDetail codeDetail = new CodeDetail();
    codeDetail.setCode(ResponseCodeType.OK.getValue());
    codeDetail.setDetail(
            String.format("%s: send sms on number: %s, text: %s",
                    name, phoneNumber, message.getText())
    );

    return codeDetail;
  }

  @Override
  @PreDestroy
  public void destroyGate() {
    try {
      sender.close();
    } catch (SerialPortException spe) {
      // A close failure is logged, not rethrown, so gateway shutdown continues.
      log.error("Failed to close serial port", spe);
    }

  }

}
