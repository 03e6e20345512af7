/*
 * A port exception reported for the method "response()", typed as either an ERROR reply or no
 * reply before the wait ended.
 */
package org.cyberix.softwlc.notification.service.sms.serial;

import jssc.SerialPortException;

/**
 * Custom exception of port
 */
public class SerialSmsException extends SerialPortException {

    public final static String TYPE_RESPONSE_ERROR = "Response error";
    public final static String TYPE_RESPONSE_TIMEOUT = "Response wait timeout";

    public SerialSmsException(String portName, String type) {
        super(portName, "response()", type);
    }

}
