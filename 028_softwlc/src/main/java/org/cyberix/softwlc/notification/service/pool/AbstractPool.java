package org.cyberix.softwlc.notification.service.pool;

import com.typesafe.config.Config;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;

/**
 * Базовый класс для пулов реализован в рамках абстрактного класса
 *
 * @param <T> тип объектов пула
 */
public abstract class AbstractPool<T> extends GenericObjectPool<T> {

  /**
   * Конструктор
   *
   * @param factory соответствующая фабрика
   * @param poolConfig конфигурационные настройки
   */
  public AbstractPool(
      final PooledObjectFactory<T> factory,
      final Config poolConfig
  ) {
    // The factory is handed to the superclass first; the pool settings read from the config are
    // applied afterwards and replace the library defaults.
    super(factory);
    setConfig(new PoolConfig(poolConfig));
  }
}
