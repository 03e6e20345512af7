/*
 * Collects modem output into a buffer and sets flags on the shared sender. While the sender waits
 * on the port's monitor, it wakes that thread when the "> " prompt arrives. When an OK or ERROR
 * line is present, it stores the error flag and passes the whole reply to the sender's reader.
 * Each event is handled while holding the sender's lock.
 */
package org.cyberix.softwlc.notification.service.sms.serial;

import java.nio.charset.StandardCharsets;

import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event listener of port
 */
public class SerialPortEventListenerImpl implements SerialPortEventListener {

    private static final Logger log = LoggerFactory.getLogger(SerialPortEventListenerImpl.class);

    private final SerialSmsSender smsSender;
    /**
     * Kept across events, since one modem reply can arrive over several events.
     */
    private final StringBuilder builder;

    public SerialPortEventListenerImpl(SerialSmsSender smsSender) {
        this.smsSender = smsSender;
        builder = new StringBuilder();
    }

    public void serialEvent(SerialPortEvent event) {
        synchronized (smsSender) {
            if (event.isRXCHAR() && event.getEventValue() > 0) {
                try {
                    String response = null;
                    // Marks a reply as seen as soon as any bytes arrive, before the buffer is
                    // checked.
                    smsSender.setResponse(true);

                    byte[] bytes = smsSender.getSerialPort().readBytes(event.getEventValue());
                    builder.append(new String(bytes, StandardCharsets.UTF_8));

                    // The prompt means the modem waits for the message body, so the thread blocked
                    // on the port may send it.
                    if (builder.indexOf("\n> ") > 0) {
                        synchronized (smsSender.getSerialPort()) {
                            smsSender.getSerialPort().notifyAll();
                        }
                    }

                    if (builder.indexOf("\nOK") > 0 || builder.indexOf("\nERROR") > 0) {
                        response = builder.toString();
                        smsSender.setError(response.contains("\nERROR"));
                        log.debug("Response from COM: [{}]", response);
                        // Trims the buffer so the next command's reply is matched afresh.
                        builder.delete(0, builder.length() - 1);
                    }

                    SerialPortReader reader = smsSender.getReader();
                    if (response != null && reader != null) {
                        reader.handleResponse(smsSender.getSerialPort()
                                        .getPortName(), smsSender.getLastCommand(), smsSender.getCommand(),
                                        response, bytes, smsSender.getMessageType(), response.contains("\nERROR"));
                    }
                }
                catch (Exception ex) {
                    // Failures are only logged, so the sender learns of them only through the
                    // flags.
                    log.error("Failed to parse response", ex);
                }
            }
        }
    }
}
