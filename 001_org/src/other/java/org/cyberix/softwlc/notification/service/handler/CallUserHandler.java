/*
 * Handles a call-user request synchronously. It borrows a call gateway from the SMG pool and has
 * it place a call to the phone in the request. The number the gateway returns goes back in a
 * CallUserResponse.
 */
package org.cyberix.softwlc.notification.service.handler;

import org.cyberix.softwlc.notification.call.CallUserRequest;
import org.cyberix.softwlc.notification.call.CallUserResponse;
import org.cyberix.softwlc.notification.service.call.CallGateway;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.service.pool.SmgGatewayPool;

public class CallUserHandler extends SyncRequestHandler<CallUserRequest, CallUserResponse> {
    private final SmgGatewayPool smgPool;

    public CallUserHandler(SmgGatewayPool smgPool) {
        this.smgPool = smgPool;
    }

    @Override
    protected CallUserResponse process(RequestContext<CallUserRequest, ?> context) throws Exception {
        CallUserRequest request = context.getRequest();

        String phone = request.getPhone();
        CallGateway gateway = smgPool.borrowObject();
        try {
            String callingNumber = gateway.executeCall(phone);
            return new CallUserResponse(callingNumber);
        } finally {
            // The gateway is returned in finally, so a call that throws still gives the pooled
            // gateway back.
            smgPool.returnObject(gateway);
        }
    }
}
