/*
 * Adapts a MailSessionFactory to commons-pool2, so that MailGatewayPool can create MailSession
 * objects on demand and track each one in a DefaultPooledObject wrapper.
 */
package org.cyberix.softwlc.notification.service.pool;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.cyberix.softwlc.notification.service.mail.MailSession;
import org.cyberix.softwlc.notification.service.mail.MailSessionFactory;

/**
 * Фабрика для создания и управления пулом
 * почтовых сессий
 */
public class MailPooledObjectFactory extends BasePooledObjectFactory<MailSession> {

  private final MailSessionFactory factory;

  /**
   * Конструктор
   *
   * @param factory фабрика для получения канала
   */
  public MailPooledObjectFactory(MailSessionFactory factory) {
    this.factory = factory;
  }

  @Override
  public MailSession create() throws Exception {
    // The pool calls this when no idle session is available and maxTotal allows another, and any
    // exception reaches the borrower.
    return factory.newMailSession();
  }

  @Override
  public PooledObject<MailSession> wrap(MailSession mailSession) {
    return new DefaultPooledObject<MailSession>(mailSession);
  }
}
