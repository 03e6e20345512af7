package org.cyberix.softwlc.notification.service.serial;

import jssc.SerialPortException;

/**
 * Специальный класс исключений для работы SMS.
 */
public class SerialSmsException extends SerialPortException {

  public static final String TYPE_RESPONSE_ERROR = "Response error";
  public static final String TYPE_RESPONSE_TIMEOUT = "Response wait timeout";

  /**
   * Конструктор
   *
   * @param portName   COM порт
   * @param exceptionType тип исключения
   */
  public SerialSmsException(String portName, String exceptionType) {
    // Operation name is fixed to "response()"; the type distinguishes an ERROR reply from a
    // timeout.
    super(portName, "response()", exceptionType);
  }
}
