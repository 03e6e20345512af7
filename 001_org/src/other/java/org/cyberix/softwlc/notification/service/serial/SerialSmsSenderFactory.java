package org.cyberix.softwlc.notification.service.serial;

import com.typesafe.config.Config;

import java.util.ArrayList;
import java.util.Objects;

import jssc.SerialPort;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Фабрика отправителей SMS через последовательные порты
 */
public class SerialSmsSenderFactory {

  private static final Logger log = LoggerFactory.getLogger(SerialSmsSenderFactory.class);

  /* Доступные отправители SMS */
  private final ArrayList<SerialSmsSender> objects = new ArrayList<>();

  /**
   * Загрузить свойства для сериал - портов
   *
   * @param config конфигурация
   */
  public void loadSerialPorts(Config config) {
    // Exactly device1 to device10 are read; a missing entry makes getConfig throw.
    for (int i = 1; i <= 10; i++) {
      SerialSmsSender sender = getObject(config, i);
      boolean nameAlreadyExists = false;
      for (SerialSmsSender smsSender : objects) {
        SerialPort serialPort = smsSender.getSerialPort();
        // Senders whose port name is already listed are skipped.
        if (serialPort.getPortName().equals(sender.getSerialPort().getPortName())) {
          nameAlreadyExists = true;
          break;
        }
      }
      if (!nameAlreadyExists) {
        objects.add(sender);
      }
    }
  }

  /**
   * Получить экземпляр устройства
   *
   * @return объект SerialSmsSender
   */
  public SerialSmsSender getInstance() {
    if (objects.isEmpty()) {
      return null;
    }
    // Each sender is handed out only once; returns null when none are left.
    return objects.remove(0);
  }

  /**
   * Получить объект
   *
   * @param config файл настроек
   * @param index  индекс
   * @return SerialSmsSender
   */
  private SerialSmsSender getObject(Config config, int index) {
    Config deviceConfig = config.getConfig("device" + index).withFallback(config);
    boolean useQuotesCMGS = deviceConfig.getBoolean("use_quotes");

    // Port settings are read from each device's own section, else from the root config.
    String name = Objects.requireNonNull(deviceConfig.getString("port"), "Port can't be null");
    String parity = deviceConfig.getString("parity");
    int baudRate = deviceConfig.getInt("rate");
    int dataBits = deviceConfig.getInt("databits");
    int stopBits = deviceConfig.getInt("stopbits");
    int parityValue;

    // Unknown parity text falls back to none.
    if (parity.equalsIgnoreCase("even")) {
      parityValue = SerialPort.PARITY_EVEN;
    } else if (parity.equalsIgnoreCase("odd")) {
      parityValue = SerialPort.PARITY_ODD;
    } else if (parity.equalsIgnoreCase("mark")) {
      parityValue = SerialPort.PARITY_MARK;
    } else if (parity.equalsIgnoreCase("space")) {
      parityValue = SerialPort.PARITY_SPACE;
    } else {
      parityValue = SerialPort.PARITY_NONE;
    }

    log.info("Create object with params: com-port-[{}],baudRate-[{}],dataBits-[{}],stopBits-[{}],parity-[{}]",
        name, baudRate, dataBits, stopBits, parityValue);

    SerialSmsSender sender = new SerialSmsSender(name, useQuotesCMGS);
    sender.init(baudRate, dataBits, stopBits, parityValue);
    return sender;
  }

  /**
   * Получить общее кол-во устройств sms
   *
   * @return кол-во устройств
   */
  public int getObjectsCount() {
    return objects.size();
  }
}
