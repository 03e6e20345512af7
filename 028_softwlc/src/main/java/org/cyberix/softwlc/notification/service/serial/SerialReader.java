package org.cyberix.softwlc.notification.service.serial;

/**
 * Интерфейс для реализации обработчика
 * сообщений от смс-шлюза
 */
public interface SerialReader {

  /**
   * Обработать сообщение от микрошлюза
   *
   * @param port порт COM
   * @param lastCommand предыдущая команда
   * @param command текущая команда
   * @param response полный ответ от порта COM
   * @param buffer данные буфера
   * @param messageType тип сообщения
   * @param error признак ошибки
   */
  void handleResponse(
      String port,
      String lastCommand,
      String command,
      String response,
      byte[] buffer,
      int messageType,
      boolean error
  );
}
