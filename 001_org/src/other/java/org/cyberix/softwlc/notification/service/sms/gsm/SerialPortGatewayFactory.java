/*
 * Builds GSM gates over serial ports read from configuration. init must run first: it loads the
 * ports into a sender factory and creates one GsmGateReader. Each createSmsGate call takes a
 * sender from that factory, attaches the shared reader, and wraps the sender in a gate named after
 * its port.
 */
package org.cyberix.softwlc.notification.service.sms.gsm;

import com.typesafe.config.Config;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.notification.service.serial.SerialReader;
import org.cyberix.softwlc.notification.service.serial.SerialSmsSender;
import org.cyberix.softwlc.notification.service.serial.SerialSmsSenderFactory;
import org.cyberix.softwlc.notification.service.sms.SmsGate;
import org.cyberix.softwlc.notification.service.sms.SmsGatewayFactoryImpl;

public final class SerialPortGatewayFactory extends SmsGatewayFactoryImpl {

    private static final Logger logger = LogManager.getFormatterLogger(SerialPortGatewayFactory.class);

    private SerialSmsSenderFactory factory;
    private SerialReader reader;

    @Override
    public void init(Config config) {
        factory = new SerialSmsSenderFactory();
        factory.loadSerialPorts(config);
        reader = new GsmGateReader();
    }

    @Override
    public SmsGate createSmsGate() {
        // When the factory has no sender to give, no gate is made and the caller receives null.
        SerialSmsSender sender = factory.getInstance();
        if (sender == null) {
            return null;
        }
        sender.addSerialHandler(reader);

        // For a port named COM3 this gives "GSM-gate via serial port 'COM3'".
        String gateName = "GSM-gate via serial port '" + sender.getSerialPort().getPortName() + "'";
        GsmGate gate = new GsmGate(sender, gateName);
        gate.setName(gateName);
        return gate;
    }

    public int getGatesSize() {
        // Before init the factory is null, so the count is 0.
        if (factory != null) {
            return factory.getObjectsCount();
        }
        return 0;
    }
}
