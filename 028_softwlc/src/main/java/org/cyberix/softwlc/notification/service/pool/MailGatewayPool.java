package org.cyberix.softwlc.notification.service.pool;

import com.typesafe.config.Config;

import org.cyberix.softwlc.notification.service.mail.MailSession;

/**
 * Пул MailGateway
 */
public class MailGatewayPool extends AbstractPool<MailSession> {

  /**
   * Конструктор
   *
   * @param factory фабрика для создания объектов
   */
  public MailGatewayPool(final MailPooledObjectFactory factory, final Config config) {
    // The pool limits and wait timeout come from the given config, so each pool type can be sized
    // on its own.
    super(factory, config);
  }
}
