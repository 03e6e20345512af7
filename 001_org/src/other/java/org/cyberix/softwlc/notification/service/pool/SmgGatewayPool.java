/*
 * Pools CallGateway objects, created by the given PooledCallGatewayFactory, with limits taken from
 * config.
 */
package org.cyberix.softwlc.notification.service.pool;

import com.typesafe.config.Config;

import org.cyberix.softwlc.notification.service.call.CallGateway;
import org.cyberix.softwlc.notification.service.call.PooledCallGatewayFactory;

/**
 * Пул SmgGateway
 */
public class SmgGatewayPool extends AbstractPool<CallGateway> {

  /**
   * Конструктор
   *
   * @param factory фабрика для создания объектов
   */
  public SmgGatewayPool(PooledCallGatewayFactory factory, Config config) {
    // The base applies waitTimeout, max and min from config as the borrow wait and pool sizes.
    super(factory, config);
  }
}
