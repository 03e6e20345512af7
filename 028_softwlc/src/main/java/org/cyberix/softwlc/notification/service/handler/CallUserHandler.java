/*
 * Handles "callUser" requests by placing an outgoing call to the requested phone through the
 * gateway and returning the number that executeCall reports.
 */
package org.cyberix.softwlc.notification.service.handler;

import java.util.Objects;

import org.cyberix.softwlc.notification.call.CallUserRequest;
import org.cyberix.softwlc.notification.call.CallUserResponse;
import org.cyberix.softwlc.notification.service.OutgoingCallGateway;
import org.cyberix.softwlc.notification.service.bean.AsyncHandler;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Обработчик запроса на звонок пользователю
 */
@AsyncHandler(request = "callUser")
public class CallUserHandler extends SyncRequestHandler<CallUserRequest, CallUserResponse> {

    @Nullable
    private final OutgoingCallGateway outgoingCallGateway;

    /**
     * The gateway is optional, so this handler is still created when no outgoing gateway is
     * configured.
     */
    public CallUserHandler(@Autowired(required = false) @Nullable OutgoingCallGateway outgoingCallGateway) {
        this.outgoingCallGateway = outgoingCallGateway;
    }

    @Override
    protected CallUserResponse process(RequestContext<CallUserRequest, ?> context) throws Exception {
        // Without a gateway, every request fails here with a NullPointerException that carries
        // this message.
        Objects.requireNonNull(outgoingCallGateway, "Outgoing call gateway not configured.");

        CallUserRequest request = context.getRequest();
        String phone = request.getPhone();
        String callingNumber = outgoingCallGateway.executeCall(phone);
        return new CallUserResponse(callingNumber);
    }

    @Override
    public CallUserRequest getInstanceOfRequest(JSONObject jsonObject) {
        return new CallUserRequest(jsonObject);
    }
}
