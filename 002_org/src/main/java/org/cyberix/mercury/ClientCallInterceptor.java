/*
 * Collects headers into one shared Metadata through chained putHeader calls. As a gRPC client
 * interceptor, it wraps each new call so that starting the call merges those headers into the
 * call's own headers before forwarding. A header put after a call has started reaches only later
 * calls.
 */
package org.cyberix.mercury;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

/**
 * Adds the headers stored with putHeader to every call when it starts.
 */
class ClientCallInterceptor implements ClientInterceptor {

    /**
     * Shared by every call this interceptor wraps; each start merges its entries into that call's
     * headers.
     */
    private final Metadata headers = new Metadata();

    public <T> ClientCallInterceptor putHeader(Metadata.Key<T> key, T value) {
        headers.put(key, value);
        return this;
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method,
                                                               CallOptions callOptions, Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<RespT> responseListener, Metadata callHeaders) {
                // The merge has to come before super.start, since start is what sends the headers.
                callHeaders.merge(headers);
                super.start(responseListener, callHeaders);
            }
        };
    }
}
