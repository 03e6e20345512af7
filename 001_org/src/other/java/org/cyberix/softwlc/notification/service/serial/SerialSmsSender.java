package org.cyberix.softwlc.notification.service.serial;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.service.db.DbTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialSmsSender {

  private static final Logger log = LoggerFactory.getLogger(SerialSmsSender.class);

  /* COM порт */
  private final SerialPort serialPort;

  /* Тип сообщения */
  private volatile int messageType = -1;

  /* Текущая команда */
  private volatile String command;

  /* Предыдущая команда */
  private volatile String lastCommand;

  /* Если ошибка, то true */
  private volatile boolean error = false;

  /* Если был ответ от команды */
  private volatile boolean response = false;

  private final static int PDU = 0;
  private final static int TEXT = 1;
  private final static char CARRIAGE = 0x0D;
  /**
   * Ends the message body for AT+CMGS.
   */
  private final static char CTRL_Z = 26;

  private int baudRate = SerialPort.BAUDRATE_115200;
  private int dataBits = SerialPort.DATABITS_8;
  private int stopBits = SerialPort.STOPBITS_1;
  private int parity = SerialPort.PARITY_NONE;

  private ArrayList<SerialReader> handlers;

  private final boolean useQuotesInCMGS;

  /**
   * Конструктор
   *
   * @param comport         COM-порт
   * @param useQuotesInCMGS нужно ли использовать кавычки для номера телефона в кавычках
   */
  public SerialSmsSender(String comport, boolean useQuotesInCMGS) {
    this.useQuotesInCMGS = useQuotesInCMGS;
    serialPort = new SerialPort(comport);
  }

  /**
   * Настроить настройки коннекта.
   * Недопустимые значения заменяются значениями по умолчанию.
   *
   * @param baudRate Скорость передачи данных
   * @param dataBits Число битов данных
   * @param stopBits Число стоп-битов
   * @param parity   Бит четности
   */
  public void init(int baudRate, int dataBits, int stopBits, int parity) {
    // Values not listed fall back to 115200 with an error log instead of an exception; the same
    // applies to the fields below.
    switch (baudRate) {
      case SerialPort.BAUDRATE_110:
      case SerialPort.BAUDRATE_300:
      case SerialPort.BAUDRATE_600:
      case SerialPort.BAUDRATE_1200:
      case SerialPort.BAUDRATE_4800:
      case SerialPort.BAUDRATE_9600:
      case SerialPort.BAUDRATE_14400:
      case SerialPort.BAUDRATE_19200:
      case SerialPort.BAUDRATE_38400:
      case SerialPort.BAUDRATE_57600:
      case SerialPort.BAUDRATE_115200:
      case SerialPort.BAUDRATE_128000:
      case SerialPort.BAUDRATE_256000:
        break;
      default:
        log.error("Illegal argument baudRate: [{}]", baudRate);
        baudRate = SerialPort.BAUDRATE_115200;
    }
    switch (dataBits) {
      case SerialPort.DATABITS_5:
      case SerialPort.DATABITS_6:
      case SerialPort.DATABITS_7:
      case SerialPort.DATABITS_8:
        break;
      default:
        log.error("Illegal argument dataBits: [{}]", dataBits);
        dataBits = SerialPort.DATABITS_8;
    }
    switch (stopBits) {
      case SerialPort.STOPBITS_1:
      case SerialPort.STOPBITS_1_5:
      case SerialPort.STOPBITS_2:
        break;
      default:
        log.error("Illegal argument stopBits: [{}]", stopBits);
        stopBits = SerialPort.STOPBITS_1;
    }
    switch (parity) {
      case SerialPort.PARITY_NONE:
      case SerialPort.PARITY_EVEN:
      case SerialPort.PARITY_ODD:
      case SerialPort.PARITY_MARK:
      case SerialPort.PARITY_SPACE:
        break;
      default:
        log.error("Illegal argument parity: [{}]", parity);
        parity = SerialPort.PARITY_NONE;
    }
    this.baudRate = baudRate;
    this.dataBits = dataBits;
    this.stopBits = stopBits;
    this.parity = parity;
  }

  /**
   * Добавить обработчика последовательного ввода
   * @param reader обработчик
   */
  public void addSerialHandler(SerialReader reader) {
    if (reader == null) return;
    if (handlers == null) {
      handlers = new ArrayList<>();
    }
    handlers.add(reader);
  }

  /**
   * Получить обработчики для последовательных данных
   * @return обработчики
   */
  public ArrayList<SerialReader> getHandlers() {
    return handlers;
  }

  /**
   * Инициализация сериал-порта
   *
   * @throws SerialPortException если произошла SerialPortException
   */
  private void init() throws SerialPortException {
    // Returns early if the port is already open, so repeated sends do not reopen it.
    if (serialPort.isOpened()) {
      return;
    }

    log.info("=======Start to create serial port [{}]=======", serialPort.getPortName());

    synchronized (serialPort) {
      // Открываем порт
      serialPort.openPort();

      // Выставляем параметры
      serialPort.setParams(
          baudRate,
          dataBits,
          stopBits,
          parity
      );

      // Отключаем управление потоком
      serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);

      //Создаём объект обработчика порта
      SerialPortReaderImpl reader = new SerialPortReaderImpl(SerialSmsSender.this);
      // Добавляем к последовательному порту обработчик события
      try {
        serialPort.addEventListener(reader, SerialPort.MASK_RXCHAR);
      } catch (SerialPortException spe) {
        // A listener left over from an earlier open is replaced, so only the new reader gets
        // events.
        if (spe.getExceptionType().equals("Event listener already added")) {
          serialPort.removeEventListener();
          // Добавляем слушателя повторно
          serialPort.addEventListener(reader, SerialPort.MASK_RXCHAR);
        } else throw spe;
      }
    }
    log.info("=======Serial port created successfully=======");
  }

  /**
   * Установить наличие ошибки
   *
   * @param error наличие ошибки
   */
  public void setError(boolean error) {
    this.error = error;
  }

  /**
   * Если ошибка, то вернется true
   *
   * @return true если ошибка
   */
  public boolean isError() {
    return error;
  }

  /**
   * Установить наличие ответа
   *
   * @param response true если получен ответ
   */
  public void setResponse(boolean response) {
    this.response = response;
  }

  /**
   * Если ответ был получен, то вернется true.
   *
   * @return true если ответ был получен
   */
  public boolean isResponse() {
    return response;
  }

  /**
   * Закрываем сериал порт
   *
   * @throws SerialPortException если произошла ошибка
   */
  public void close() throws SerialPortException {
    if (serialPort.isOpened()) {
      log.info("=======Start to close serial port=======");
      synchronized (serialPort) {
        try {
          // Освобождаем занятый порт
          serialPort.closePort();
        } catch (SerialPortException spe) {
          // Closing a port that is already closed is not an error.
          if (!spe.getExceptionType().equals("Port not opened")) {
            throw spe;
          }
        }
      }
      log.info("=======Serial port closed successfully=======");
    }
  }

  /**
   * Преобразует заданный телефон в соответствии с шлюзом PDU
   *
   * @param phone телефон, который должен быть конвертирован в PDU
   * @return Номер телефона
   */
  private String phoneToPdu(String phone) {
    // Accepts only "+" followed by digits. Example: "+79123456789" gives "0B" (11 digits), "91",
    // then "9721436587F9".
    if (!phone.matches("\\+\\d+")) {
      throw new IllegalArgumentException("Phone number must be in international format (+....): " + phone);
    }
    StringBuilder result = new StringBuilder();
    phone = phone.replaceAll("\\+", "");
    result.append(Integer.toHexString(phone.length()).toUpperCase());
    if (result.length() == 1) {
      result.insert(0, "0");
    }
    result.append("91");
    // An odd digit count is padded with F so that the digits can be swapped in pairs.
    if (phone.length() % 2 != 0) {
      phone += "F";
    }
    result.append(SerialTools.reversePhone(phone));
    return result.toString();
  }

  /**
   * Преобразует SMS-сообщение в UCS2
   *
   * @param text текст
   * @return текст
   */
  private String smsToUCS2(String text) {
    String result = "";
    // Java's UTF-16 encoder writes a big-endian BOM first; the loop skips it. Example: "Hi" gives
    // "0400480069", a length byte of 4 and then the octets.
    final byte[] msgb = text.getBytes(StandardCharsets.UTF_16);
    final StringBuilder msgPacked = new StringBuilder();

    // первые два байта - метка порядка байтов (BOM), пропускаем их
    for (int i = 2; i < msgb.length; i++) {
      String b = Integer.toHexString(msgb[i] & 0xFF);
      if (b.length() < 2) {
        msgPacked.append("0");
      }
      msgPacked.append(b);
    }
    // The length counts octets, two hex characters each.
    String msglenPacked = Integer.toHexString(msgPacked.length() / 2);
    if (msglenPacked.length() < 2) {
      result += "0";
    }
    result += msglenPacked;
    result += msgPacked;
    result = result.toUpperCase();
    return result;
  }

  /**
   * Изменить режим текста сообщения
   *
   * @param mode мод PDU или TEXT
   * @throws SerialPortException   исключение последовательного порта
   * @throws InterruptedException exception
   */
  private void changeMessageMode(int mode) throws SerialPortException, InterruptedException {
    if ((mode != PDU) && (mode != TEXT)) {
      throw new IllegalArgumentException("Illegal value for argument [mode]: " + mode);
    }
    synchronized (serialPort) {
      sendCheckedCommand("AT+CMGF=" + mode + CARRIAGE);
      messageType = mode;
    }
  }

  /**
   * Отправляет команду в последовательный порт и ждёт (не более 5 секунд),
   * пока SerialPortReaderImpl не получит ответ ("> ", OK или ERROR).
   * Вызывается только при захваченном мониторе serialPort.
   *
   * @param command Выполняемая команда
   * @throws SerialPortException если произошла ошибка исключается
   * @throws InterruptedException исключение
   */
  private void sendCommand(String command) throws SerialPortException, InterruptedException {
    log.debug("Sending command: [{}]", command);
    lastCommand = this.command;
    this.command = command;
    serialPort.writeString(command);
    // Returns on notifyAll from the reader or after 5 s; a timeout is not raised here, so callers
    // must check the flags.
    serialPort.wait(5000); //ожидание ответа от модема
  }

  /**
   * Получить последовательный порт
   *
   * @return последовательный порт
   */
  public SerialPort getSerialPort() {
    return serialPort;
  }

  /**
   * Получить тип сообщения
   *
   * @return тип сообщения
   */
  public int getMessageType() {
    return messageType;
  }

  /**
   * Получить последнюю отправленную команду
   *
   * @return текущая команда
   */
  public String getCommand() {
    return command;
  }

  /**
   * Получить предыдущую команду
   *
   * @return предыдущая команда
   */
  public String getLastCommand() {
    return lastCommand;
  }

  /**
   * Отправить SMS в текстовом режиме
   *
   * @param number номер
   * @param sms    sms, которое нужно отправить
   * @param multi  если true, то будет разделено сообщение (> 160 символов)
   * @throws SerialPortException  исключение последовательного порта
   * @throws InterruptedException exception
   */
  private void sendTextSms(String number, String sms, boolean multi) throws SerialPortException, InterruptedException {
    // Without multi, text over 160 characters is truncated to its first 160.
    String[] messages = getMessages(sms, 160, multi);
    synchronized (serialPort) {
      for (String message : messages) {
        // Формируем команду для отправки сообщения
        String cmgs = "AT+CMGS=" + ((useQuotesInCMGS) ? "\"" : "") + number + ((useQuotesInCMGS) ? "\"" : "") + CARRIAGE;
        sendCheckedCommand(cmgs);
        // Отсылаем само сообщение
        sendCheckedCommand(message + CTRL_Z);
      }
    }
  }

  private void sendCheckedCommand(String command) throws SerialPortException, InterruptedException {
    setError(false);
    setResponse(false);
    // The reply flags are cleared before the command, so old values are not read as this reply.
    sendCommand(command);
    if (isError()) {
      setError(false);
      throw new SerialSmsException(serialPort.getPortName(), SerialSmsException.TYPE_RESPONSE_ERROR);
    }
    // The response flag is still false after the 5 s wait, meaning the modem stayed silent.
    if (!isResponse()) {
      throw new SerialSmsException(serialPort.getPortName(), SerialSmsException.TYPE_RESPONSE_TIMEOUT);
    }
  }

  /**
   * Получить длину sms в PDU
   *
   * @param sms сообщение
   * @return длина сообщения
   */
  private int getSMSLength(String sms) {
    // The length given to CMGS leaves out the leading "00" SMSC octet: (hex length / 2) - 1.
    return sms.length() / 2 - 1;
  }

  /**
   * Отправляет SMS в режиме PDU = можно отправлять как латиницей, так и кириллицей
   *
   * @param phone телефон получателя
   * @param sms   sms, которое отправляем
   * @param multi если true, сообщение будет разбито, чтобы сообщение < 70 символов
   * @throws InterruptedException исключение
   * @throws SerialPortException  исключение
   */
  private void sendPDUSms(String phone, String sms, boolean multi) throws InterruptedException, SerialPortException {
    String[] messages = getMessages(sms, 70, multi);
    String phonePDU = phoneToPdu(phone);
    synchronized (serialPort) {
      for (String message : messages) {
        String part = "000103" + phonePDU + "0008" + smsToUCS2(message);

        String cmgs = "AT+CMGS=" + getSMSLength(part) + CARRIAGE;
        sendCheckedCommand(cmgs);
        sendCheckedCommand(part + CTRL_Z);
      }
    }
  }

  /**
   * Извлекает сообщения из строки, в зависимости от типа
   *
   * @param originalMessage исходное собщение
   * @param symbolCount     максимальное число символов в одном сообщении
   * @param split           разбить
   * @return список сообщений
   */
  private static String[] getMessages(String originalMessage, int symbolCount, boolean split) {
    final String[] messages;
    if (originalMessage.length() > symbolCount) {
      if (!split) {
        messages = new String[]{originalMessage.substring(0, symbolCount)};
      } else {
        // Splits into chunks of symbolCount characters; the last one may be shorter.
        messages = originalMessage.split("(?s)(?<=\\G.{" + symbolCount + "})");
      }
    } else {
      messages = new String[]{originalMessage};
    }
    return messages;
  }

  /**
   * Метод отправки SMS в режиме PDU и TEXT
   *
   * @param item объект СМС
   * @param phone  номер телефона
   * @param sms    сообщение
   * @param mode   формат сообщения TEXT или PDU
   * @param multi  мульти
   * @throws SerialPortException  исключение последовательного порта
   * @throws InterruptedException исключение
   */
  public void sendSms(
      Message item,
      String phone,
      String sms,
      int mode,
      boolean multi) throws SerialPortException, InterruptedException {

    //Инициализируем последовательный порт
    init();

    try {
      //Задаем режим сообщения PDU или TEXT
      changeMessageMode(mode);
    } catch (SerialPortException spe) {
      // A port closed since the last send is reopened once and the mode set again.
      if (spe.getExceptionType().equals("Port not opened")) {
        close();
        init();
        changeMessageMode(mode);
      } else throw spe;
    }

    if (mode == TEXT) {
      sendTextSms(phone, sms, multi);
    } else {
      sendPDUSms(phone, sms, multi);
    }

    // Runs only when no exception was thrown while sending.
    DbTools.afterSend(item);
  }
}
