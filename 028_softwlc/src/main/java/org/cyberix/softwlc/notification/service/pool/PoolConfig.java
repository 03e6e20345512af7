package org.cyberix.softwlc.notification.service.pool;

import com.typesafe.config.Config;

import java.util.concurrent.TimeUnit;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * Кастомный класс конфигурации пула объектов
 */
public class PoolConfig extends GenericObjectPoolConfig {

  /**
   * Конструктор
   *
   * @param poolConfig общие настройки пулов
   */
  public PoolConfig(Config poolConfig) {
    // Parsed with typesafe duration syntax, so a value such as "5s" becomes 5000 ms.
    long maxWaitMillis =
        poolConfig.getDuration("waitTimeout",TimeUnit.MILLISECONDS); //длит. ожид.
    int maxPoolSize = poolConfig.getInt("max"); //макс. разм. пула
    int minIdle = poolConfig.getInt("min"); //мин. к-ство без сообщ.

    setJmxEnabled(false); // не использовать JMX для мониторинга
    // Each returned object is validated on return; the shown factories do not override validation,
    // so the base factory's default applies.
    setTestOnReturn(true);  // тестировать ресурс при возврате в пул
    setMinIdle(minIdle); // минимальное число простаивающих объектов
    setMaxTotal(maxPoolSize); // максимальное число объектов в пуле
    setMaxWaitMillis(maxWaitMillis); // время, в мс, в теч. кот. пул может блок. заём объекта
  }
}
