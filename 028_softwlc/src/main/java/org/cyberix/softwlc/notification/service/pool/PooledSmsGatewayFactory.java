/*
 * Supplies SmsGate objects to SmsGatewayPool by handing creation to SmsGatewayFactory and wrapping
 * each result for commons-pool2 bookkeeping.
 */
package org.cyberix.softwlc.notification.service.pool;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.sms.SmsGate;
import org.cyberix.softwlc.notification.service.sms.SmsGatewayFactory;

public class PooledSmsGatewayFactory extends BasePooledObjectFactory<SmsGate> {

  private final SmsGatewayFactory factory;

  public PooledSmsGatewayFactory(SmsGatewayFactory factory) {
    this.factory = factory;
  }

  @Override
  public SmsGate create() throws Exception {
    SmsGate gate = factory.createSmsGate();
    // A null gate means the factory had none to give. Failing here with NO_FREE_SMS_GATE makes the
    // pool's borrow fail instead of handing out null.
    if (gate == null) {
      throw new NgwException(
          StatusCode.NO_FREE_SMS_GATE,
          new Object[]{"Failed to get free sms gate"}
      );
    }
    return gate;
  }

  @Override
  public PooledObject<SmsGate> wrap(SmsGate smsGate){
    // DefaultPooledObject tracks the gate's state and timestamps for the pool.
    return new DefaultPooledObject<SmsGate>(smsGate);
  }

}
