/*
 * Logs the outcome of modem commands. A failed CMGF command is logged with the mode name.
 * Otherwise, when the previous command was CMGS, the current command is the message body, and the
 * phone and text are recovered from it. In text mode the phone comes from the quoted CMGS
 * argument. In PDU mode it comes from the PDU string.
 */
package org.cyberix.softwlc.notification.service.sms.serial;

import org.cyberix.softwlc.notification.StatusCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of port reader logic.
 */
public class SerialPortReaderImpl implements SerialPortReader {
    private static final Logger log = LoggerFactory.getLogger(SerialPortReaderImpl.class);

    @Override
    public void handleResponse(String serialPort, String lastCommand, String command, String response,
                               byte[] responseBytes, int messageMode, boolean isError) {

        if (isError && command.contains("CMGF")) {
            String message = String.format(StatusCode.SMS_MODE_CMGF_ERR.getText(), serialPort,
                                           messageMode == 1 ? "TEXT" : "PDU", 2);
            log.error(message);
        }
        else {
            // Here lastCommand is the AT+CMGS line and command is the body sent after the prompt.
            if (lastCommand != null && lastCommand.contains("CMGS")) {
                String phone = getPhone(lastCommand, command, messageMode);
                String text = getText(command, messageMode);
                if (isError) {
                    log.error("Error sending a message to: {}, text: [{}]", phone, text);
                }
                else {
                    log.error("Successfully sent a message to: {}, text: [{}]", phone, text);
                }
            }
        }

    }

    /**
     * Text mode cuts the nine characters 'AT+CMGS="' and the closing quote plus carriage return,
     * e.g. AT+CMGS="+79001234567"\r yields 79001234567.
     */
    private String getPhone(String lastCommand, String command, int messageMode) {
        if (messageMode == 1) {
            // AT+CMGS="<phone>"
            return lastCommand.substring(9, lastCommand.length() - 2).replaceAll("\\+", "");
        }

        // AT+CMGS=23
        String length = command.substring(6, 8);
        // The two hex characters after "000103" give the digit count, e.g. "0B" is 11, rounded up
        // to 12 to include the padding F before the swapped digits are reversed.
        int len = Integer.parseInt(length, 16);
        if (len % 2 != 0) {
            len++;
        }

        String revPhone = command.substring(10, 10 + len);
        return SerialTools.reversePhone(revPhone).replaceAll("F", "");
    }

    private String getText(String command, int messageMode) {
        if (messageMode == 1) {
            // Drops the trailing Ctrl+Z.
            return command.substring(0, command.length() - 1);
        }

        // With 12 phone characters the user data starts at offset 28: six header characters,
        // length, type, phone, "0008" and the data length.
        String lengthPhone = command.substring(6, 8);
        int lenPhone = Integer.parseInt(lengthPhone, 16);
        if (lenPhone % 2 != 0) {
            lenPhone++;
        }

        // user data follows the header, phone, PID/DCS and data length octets
        String pduText = command.substring(16 + lenPhone, command.length() - 1);

        return SerialTools.ucs2ToString(pduText);
    }
}
