package org.cyberix.softwlc.notification.service.sms.serial;

import java.nio.charset.StandardCharsets;

import javax.annotation.PreDestroy;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.cyberix.softwlc.notification.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends sms messages through a GSM modem on a serial port using AT commands.
 */
public class SerialSmsSender {

    private static final Logger log = LoggerFactory.getLogger(SerialSmsSender.class);

    private static final int PDU = 0;
    private static final int TEXT = 1;

    private static final char CARRIAGE = '\r'; // Carriage return character
    /**
     * Octal 032 is decimal 26, which ends the message body for AT+CMGS.
     */
    private static final char CTRL_Z = 032; // Ctrl+z character

    private final SerialPort serialPort;
    private final int baudRate;
    private final int dataBits;
    private final int stopBits;
    private final int parity;
    private final boolean useQuotes;

    private final SerialPortEventListenerImpl eventListener;
    /**
     * -1 until a mode switch succeeds.
     */
    private int messageType = -1;
    private String command;
    private String lastCommand;
    private boolean error = false;
    private boolean response = false;
    private SerialPortReader reader;

    public SerialSmsSender(int parity, int baudRate, int dataBits, int stopBits, boolean useQuotes, String port) {
        this.parity = parity;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.useQuotes = useQuotes;
        this.serialPort = new SerialPort(port);
        this.reader = new SerialPortReaderImpl();
        this.eventListener = new SerialPortEventListenerImpl(this);

        // Opens the port immediately; failures surface as RuntimeException.
        init();
    }

    /**
     * Split message into parts with received size.
     *
     * @param originalMessage original message
     * @param symbolCount size for splitting
     * @param split is need to split messages
     * @return splitted parts of message
     */
    private static String[] getMessages(String originalMessage, int symbolCount, boolean split) {
        String[] messages;
        if (originalMessage.length() > symbolCount) {
            if (!split) {
                messages = new String[] {originalMessage.substring(0, symbolCount)};
            }
            else {
                // The \G lookbehind cuts after every symbolCount characters; e.g. 150 chars at 70
                // gives 70, 70, 10.
                messages = originalMessage.split("(?s)(?<=\\G.{" + symbolCount + "})");
            }
        }
        else {
            messages = new String[] {originalMessage};
        }
        return messages;
    }

    /**
     * Opening and initialization of port
     */
    private void init() {
        // An open port is kept, so repeated sends do not fail on opening it again.
        if (serialPort.isOpened()) {
            return;
        }
        log.info("Creating serial port: {}", serialPort.getPortName());
        try {
            serialPort.openPort();

            serialPort.setParams(
                    baudRate,                   // BaudRate
                    dataBits,                   // DataBits
                    stopBits,                   // StopBits
                    parity);                    // Parity

            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            serialPort.addEventListener(eventListener, SerialPort.MASK_RXCHAR);
        }
        catch (SerialPortException e) {
            throw new RuntimeException(e);
        }
        log.info("Serial port created successfully");
    }

    /**
     * Close port.
     */
    @PreDestroy
    public void close() throws SerialPortException {
        if (serialPort.isOpened()) {
            log.info("Closing serial port {}", serialPort.getPortName());
            try {
                serialPort.closePort();
            }
            catch (SerialPortException spe) {
                // A port already closed is not treated as an error.
                if (!spe.getExceptionType().equals(SerialPortException.TYPE_PORT_NOT_OPENED)) {
                    throw spe;
                }
            }
            log.info("Serial port {} closed successfully", serialPort.getPortName());
        }
    }

    /**
     * Converting phone to pdu format
     * @param phone
     * @return formatted pdu code
     */
    private String phoneToPdu(String phone) {
        // Only "+" followed by digits is accepted.
        if (!phone.matches("\\+\\d+")) { // International format
            throw new IllegalArgumentException(
                            "Phone number must be in international format (+....): " + phone);
        }
        StringBuilder result = new StringBuilder();
        phone = phone.replaceAll("\\+", "");
        // Digit count in hex, e.g. "+79001234567" has 11 digits and gives "0B".
        result.append(Integer.toHexString(phone.length()).toUpperCase());
        if (result.length() == 1) {
            result.insert(0, "0");
        }
        // "91" marks an international number.
        result.append("91");
        if (phone.length() % 2 != 0) {
            phone += "F"; // If the number of characters is odd, add the letter 'F'
        }
        result.append(SerialTools.reversePhone(phone));
        return result.toString();
    }

    /**
     * Converting sms from text to UCS2 format
     * @param text
     * @return formatted code
     */
    private String smsToUCS2(String text) {
        String result = "";
        // UTF_16 output starts with a two-byte byte-order mark, which the loop skips from index 2.
        byte[] msgb = text.getBytes(StandardCharsets.UTF_16);
        StringBuilder msgPacked = new StringBuilder();
        for (int i = 2; i < msgb.length; i++) {
            String b = Integer.toHexString(msgb[i] & 0xFF);
            if (b.length() < 2) {
                msgPacked.append("0");
            }
            msgPacked.append(b);
        }
        // Length in bytes, not characters: "Hi" packs to 4 bytes and gives "04".
        String msglenPacked = Integer.toHexString(msgPacked.length() / 2);
        if (msglenPacked.length() < 2) {
            result += "0";
        }
        result += msglenPacked;
        // Each UTF-16 unit is two bytes; characters outside the BMP take two units.
        result += msgPacked;
        result = result.toUpperCase();

        return result;
    }

    /**
     * Method to change message type.
     *
     * @param mode
     * @throws SerialPortException
     * @throws InterruptedException
     */
    private void changeMessageMode(int mode) throws SerialPortException, InterruptedException {

        if (mode == PDU || mode == TEXT) {

            // If mode = 0, then PDU, if mode = 1, then TEXT
            sendCheckedCommand("AT+CMGF=" + mode + CARRIAGE);

            messageType = mode;
        }
        else {
            throw new IllegalArgumentException("Illegal value for argument [mode]: " + mode);
        }
    }

    /**
     * Send serial port command.
     *
     * @param command serial command
     * @throws SerialPortException
     * @throws InterruptedException
     */
    private void sendCommand(String command) throws SerialPortException, InterruptedException {
        log.debug("Sending command: [{}]", command);

        lastCommand = this.command;
        this.command = command;

        serialPort.writeString(command);

        synchronized (serialPort) {
            // Waits up to 5 seconds or until the listener sees the "> " prompt; an OK or ERROR
            // reply does not wake it, so such commands always take the full wait.
            serialPort.wait(5000);
        }
    }

    /**
     * Sends a command and throws when the modem answers ERROR or does not answer.
     */
    private void sendCheckedCommand(String command) throws SerialPortException, InterruptedException {
        setError(false);
        // Reset both flags so only this command's reply is seen.
        setResponse(false); // For calling the response handler
        sendCommand(command);
        // Error is cleared again so the next command starts clean.
        if (isError()) {
            setError(false);
            throw new SerialSmsException(serialPort.getPortName(), SerialSmsException.TYPE_RESPONSE_ERROR);
        }
        if (!isResponse()) {
            throw new SerialSmsException(serialPort.getPortName(), SerialSmsException.TYPE_RESPONSE_TIMEOUT);
        }
    }

    /**
     * Returns serial port.
     * @return serial port
     */
    public SerialPort getSerialPort() {
        return serialPort;
    }

    /**
     * Returns message mode.
     * @return mode
     */
    public int getMessageType() {
        return messageType;
    }

    /**
     * Simple Messaging.
     * @param number
     * @param sms
     * @param multi flag which indicates need to split messages or not
     * @throws SerialPortException
     * @throws InterruptedException
     */
    private void sendTextSms(String number, String sms, boolean multi)
                    throws SerialPortException, InterruptedException {
        // 160 characters per part in text mode; with multi off, the text is cut to 160.
        String[] messages = SerialSmsSender.getMessages(sms, 160, multi);

        for (String message : messages) {
            String cmgs = ("AT+CMGS=" + (useQuotes ? "\"" : "") + number + (useQuotes ? "\"" : "") + CARRIAGE);
            sendCheckedCommand(cmgs);
            sendCheckedCommand(message + CTRL_Z);
        }
    }

    /**
     * Get length of sms
     * @param sms
     * @return length
     */
    private int getSMSLength(String sms) {
        // Hex length halved to octets, minus one for the leading "00" SMSC octet.
        return ((sms.length() / 2) - 1);
    }

    /**
     * Messaging with encoding to pdu and encoding to UCS2.
     *
     * @param phone
     * @param sms
     * @param multi flag which indicates need to split messages or not
     * @throws InterruptedException
     * @throws SerialPortException
     */
    private void sendPDUSms(String phone, String sms, boolean multi) throws InterruptedException, SerialPortException {

        // 70 characters per part suits UCS2's 140-byte limit.
        String[] messages = SerialSmsSender.getMessages(sms, 70, multi);
        String phonePDU = phoneToPdu(phone);

        for (String message : messages) {
            // "00" default SMSC, "01" SMS-SUBMIT, "03" reference, phone, then PID 00 and DCS 08
            // for UCS2.
            String part = "000103" + phonePDU + "0008" + smsToUCS2(message);
            // The PDU length is a number, never quoted; useQuotes applies to the text-mode number.
            String cmgs = ("AT+CMGS="
                            + getSMSLength(part)
                            + CARRIAGE);

            sendCheckedCommand(cmgs);
            sendCheckedCommand(part + CTRL_Z);
        }

    }

    /**
     * Method for sending sms.
     *
     * @param item
     * @param phone
     * @param sms
     * @param mode 0 (pdu) or 1 (text)
     * @param multi flag which indicates need to split messages or not
     * @throws SerialPortException
     * @throws InterruptedException
     */
    public void sendSms(Message item, String phone, String sms, int mode, boolean multi)
                    throws SerialPortException, InterruptedException {

        // Opens the port again if it was closed since the last message.
        init(); // Reopen serial port

        try {
            changeMessageMode(mode);
        }
        catch (SerialPortException spe) {
            // Only a port-not-opened failure triggers one close, reopen and retry.
            if (!spe.getExceptionType().equals(SerialPortException.TYPE_PORT_NOT_OPENED)) {
                throw spe;
            }
            close();
            init();
            changeMessageMode(mode);
        }

        if (mode == TEXT) {
            sendTextSms(phone, sms, multi);
        }
        else {
            sendPDUSms(phone, sms, multi);
        }
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public void setLastCommand(String lastCommand) {
        this.lastCommand = lastCommand;
    }

    public String getLastCommand() {
        return lastCommand;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isResponse() {
        return response;
    }

    public void setResponse(boolean response) {
        this.response = response;
    }

    public void setReader(SerialPortReader reader) {
        this.reader = reader;
    }

    public SerialPortReader getReader() {
        return reader;
    }

}
