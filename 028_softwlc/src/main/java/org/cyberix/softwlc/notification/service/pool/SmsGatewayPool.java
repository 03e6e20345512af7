package org.cyberix.softwlc.notification.service.pool;

import com.typesafe.config.Config;

import org.cyberix.softwlc.notification.service.sms.SmsGate;

/**
 * Пул SmsGateway
 */
public class SmsGatewayPool extends AbstractPool<SmsGate> {

  /**
   * Конструктор
   *
   * @param factory фабрика для создания объектов
   */
  public SmsGatewayPool(PooledSmsGatewayFactory factory, Config config) {
    // Pool of SMS gates, sized from the given config.
    super(factory, config);
  }
}
