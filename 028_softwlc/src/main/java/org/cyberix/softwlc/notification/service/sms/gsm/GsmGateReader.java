/*
 * Logs the outcome of serial modem responses. An error on a mode-setting (CMGF) command is
 * reported together with the requested mode. A response that follows a CMGS send command has the
 * phone and text pulled back out of the commands and logged as sent or failed. The parsing follows
 * messageMode: 1 means text mode, and any other value is handled as PDU.
 */
package org.cyberix.softwlc.notification.service.sms.gsm;

import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.service.serial.SerialReader;
import org.cyberix.softwlc.notification.service.serial.SerialTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GsmGateReader implements SerialReader {
    private final static Logger log = LoggerFactory.getLogger(GsmGateReader.class);

    @Override
    public void handleResponse(String serialPort, String lastCommand, String command, String inputMessage, byte[] buffer, int messageMode, boolean isError) {
        // A CMGF error is reported whatever the previous command was; any other response is only
        // examined when it follows a CMGS command.
        if (isError && command.contains("CMGF")) {
            String message = String.format(StatusCode.SMS_MODE_CMGF_ERR.getText(), serialPort, messageMode == 1 ? "TEXT" : "PDU", 2);
            log.error(message);
        } else {
            if (lastCommand != null && lastCommand.contains("CMGS")) {
                String phone = getPhone(lastCommand, command, messageMode);
                String text = getText(command, messageMode);

                if (isError) {
                    log.error("Error sending a message to: {}, text: [{}]", phone, text);
                } else {
                    log.error("Successfully sent a message to: {}, text: [{}]", phone, text);
                }
            }
        }
    }

    private String getPhone(String lastCommand, String command, int messageMode) {
        if (messageMode == 1) {
            // lastCommand = AT+CMGS="<phone>" followed by a terminator
            return lastCommand.substring(9, lastCommand.length() - 2).replaceAll("\\+", "");
        } else {
            // The two characters at 6–7 are parsed as hex, e.g. "0B" gives 11; an odd count is
            // rounded up to 12 because digits are stored in swapped pairs, and the pad F is
            // stripped after reversing.
            String length = command.substring(6, 8);
            int len = Integer.parseInt(length, 16);
            if (len % 2 != 0) {
                len++;
            }
            String revPhone = command.substring(10, 10 + len);
            return SerialTools.reversePhone(revPhone).replaceAll("F", "");
        }
    }

    private String getText(String command, int messageMode) {
        if (messageMode == 1) {
            // Text mode drops only the final character of the command.
            return command.substring(0, command.length() - 1);
        } else {
            String lengthPhone = command.substring(6, 8);
            int lenPhone = Integer.parseInt(lengthPhone, 16);
            if (lenPhone % 2 != 0) {
                lenPhone++;
            }
            // The text starts 16 characters past the rounded phone length, e.g. at 28 for a length
            // of 12, and ends before the last character.
            String pduText = command.substring(16 + lenPhone, command.length() - 1);
            return SerialTools.ucs2ToString(pduText);
        }
    }
}
