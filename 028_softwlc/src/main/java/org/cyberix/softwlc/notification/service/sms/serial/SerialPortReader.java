package org.cyberix.softwlc.notification.service.sms.serial;

/**
 * Base interface of port reader.
 */
public interface SerialPortReader {

    /**
     * Handle Response from serial port.
     * @param serialPort serial port
     * @param lastCommand previous command sent to serial port
     * @param command last command sent to serial port
     * @param response received response
     * @param responseBytes received response as bytes
     * @param messageMode mode
     * @param isError is response error
     */
    void handleResponse(String serialPort, String lastCommand, String command, String response, byte[] responseBytes,
                        int messageMode, boolean isError);
}
