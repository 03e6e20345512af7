package org.cyberix.softwlc.notification.service.serial;

import java.nio.charset.StandardCharsets;

import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс для реакции на ответы от микрогейтвея
 */
public class SerialPortReaderImpl implements SerialPortEventListener {

  private static final Logger log = LoggerFactory.getLogger(SerialPortReaderImpl.class);

  private final SerialSmsSender smsSender;

  private final StringBuilder builder;

  /**
   * Конструктор
   *
   * @param smsSender адресат передачи сообщения
   */
  public SerialPortReaderImpl(SerialSmsSender smsSender) {
    this.smsSender = smsSender;
    builder = new StringBuilder();
  }

  @Override
  public void serialEvent(SerialPortEvent se) {
    // Only incoming-character events with a positive byte count are read; any other event is
    // ignored.
    if (se.isRXCHAR()) {
      if (se.getEventValue() > 0) {
        try {
          String response = null;
          byte[] bytes;
          // Reading and parsing happen under the port monitor, the same one sendCommand waits on,
          // so notifyAll here wakes the waiting sender.
          synchronized (smsSender.getSerialPort()) {
            smsSender.setResponse(true);
            bytes = smsSender.getSerialPort().readBytes(se.getEventValue()); //получаем данные

            builder.append(new String(bytes, StandardCharsets.UTF_8)); //add string to builder

            // Если это подтверждение , что можно передавать SMS-содержимое
            if (builder.indexOf("\n> ") > 0) {
              smsSender.getSerialPort().notifyAll();
            }
            // проверяем получили ли подтверждение OK
            if (builder.indexOf("\nOK") > 0 || builder.indexOf("\nERROR") > 0) {
              response = builder.toString();
              smsSender.setError(response.contains("\nERROR"));
              //выводим результат чтения
              log.debug("Response from COM: [{}]", response);
              // The last character is kept, usually the line break, so the next reply's marker can
              // still match after it.
              builder.delete(0, builder.length() - 1); //clean string builder except the last char
              smsSender.getSerialPort().notifyAll();
            }
          }
          //Если ответ был получен, выполняем для всех обработчиков обработку ответа
          if (response != null && smsSender.getHandlers() != null) {
            for (SerialReader handler : smsSender.getHandlers()) {
              handler.handleResponse(
                  smsSender.getSerialPort().getPortName(),
                  smsSender.getLastCommand(),
                  smsSender.getCommand(),
                  response,
                  bytes,
                  smsSender.getMessageType(),
                  response.contains("\nERROR")
              );
            }
          }
        } catch (Exception ex) {
          log.error("Failed to parse response", ex);
        }
      }
    }
  }
}
