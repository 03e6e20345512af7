/*
 * Adapts a CallGateFactory into an Apache Commons Pool object factory. The pool calls create
 * whenever it needs a new gateway, and wrap packages that gateway in a DefaultPooledObject, which
 * holds the pool's bookkeeping for it.
 */
package org.cyberix.softwlc.notification.service.call;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.springframework.stereotype.Component;

@Component
public class PooledCallGatewayFactory extends BasePooledObjectFactory<CallGateway> {
    private final CallGateFactory factory;

    public PooledCallGatewayFactory(CallGateFactory factory) {
        this.factory = factory;
    }

    @Override
    public CallGateway create() throws Exception {
        CallGateway gate = factory.createCallGate();
        // A null from the factory becomes an NgwException with the NO_FREE_SMS_GATE status, so the
        // pool's borrow fails instead of storing a null gateway.
        if (gate == null) {
            throw new NgwException(StatusCode.NO_FREE_SMS_GATE, "Failed to get free call gate");
        }
        return gate;
    }

    @Override
    public PooledObject<CallGateway> wrap(CallGateway callGateway) {
        return new DefaultPooledObject<>(callGateway);
    }
}
