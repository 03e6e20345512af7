/*
 * Sends one SMS over a serial-port sender and records each step through DbTools. The message is
 * first tagged with the gate name. DbTools.beforeSend runs next, then the sender. On success
 * DbTools.afterSend runs; on failure DbTools.onError runs and an NgwException is thrown.
 * destroyGate closes the sender this gate was built with.
 */
package org.cyberix.softwlc.notification.service.sms.gsm;

import jssc.SerialPortException;

import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.db.DbTools;
import org.cyberix.softwlc.notification.service.serial.SerialSmsSender;
import org.cyberix.softwlc.notification.service.sms.SmsGateImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GsmGate extends SmsGateImpl {
    private final static Logger log = LoggerFactory.getLogger(GsmGate.class);

    private final SerialSmsSender sender;

    public GsmGate(SerialSmsSender serialSmsSender, String gateName) {
        this.sender = serialSmsSender;
        this.setName(gateName);
    }

    @Override
    public CodeDetail sendTextSms(Message message) throws NgwException {
        message.setGatewayName(getName());
        // A missing sender fails before DbTools.beforeSend, so no send record exists for that
        // message, though it already carries the gate name.
        if (sender == null) {
            log.error("Gateway {} is not initialized", getName());
            throw new NgwException(StatusCode.GSM_GATE_IS_NOT_INITIALIZED, StatusCode.GSM_GATE_IS_NOT_INITIALIZED.getText());
        }

        String phoneNumber = message.getPhone();
        DbTools.beforeSend(message);
        log.debug("Sending message to {} using gateway {}", phoneNumber, getName());

        try {
            sender.sendSms(message, phoneNumber, message.getText(), 0, true);
        } catch (SerialPortException e) {
            String errorText = String.format("Serial port exception happened during sending message to %s", phoneNumber);
            log.error(errorText, e);
            DbTools.onError(message, errorText);
            throw new NgwException(StatusCode.PROBLEMS_WITH_SERIAL_PORT, e, "Problems with serial port: " + e.getMessage());
        } catch (Exception e) {
            String errorText = String.format("Exception happened during sending message to %s", phoneNumber);
            log.error(errorText, e);
            DbTools.onError(message, errorText);
            throw new NgwException(StatusCode.FAILED, e, "Failed to send SMS via GSM-gate: '" + getName() + "'" + e.getMessage());
        }

        // Reached only when sendSms returns normally, since both catch blocks rethrow.
        DbTools.afterSend(message);

        return new CodeDetail("Message has been successfully sent using " + getName());
    }

    @Override
    public void destroyGate() {
        // A failure to close is logged but not rethrown, so gate shutdown never throws from here.
        try {
            sender.close();
        } catch (SerialPortException spe) {
            log.error("Failed to close serial port", spe);
        }
    }
}
