/*
 * Owns the gRPC channel that the blocking and async clients share. The constructor opens a
 * plaintext channel whose interceptor adds a trusted-source header to each call, and createUserId
 * builds the username-and-domain key that the per-user requests carry. close() tears down the
 * channel first and then the optional executor.
 */
package org.cyberix.mercury;

import grpc.HotspotUserId;

import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.cyberix.mercury.metadata.HeaderKeys;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class MercuryClientBase implements AutoCloseable {

    protected final ManagedChannel channel;
    private final ExecutorService executor;

    /**
     * executor is null for the blocking client; when it is set, gRPC runs call work on it and
     * close() shuts it down.
     */
    protected MercuryClientBase(String host, int port, boolean isTrustedSrc, @Nullable ExecutorService executor) {
        var clientInterceptor = new ClientCallInterceptor()
                .putHeader(HeaderKeys.TRUSTED_SOURCE, isTrustedSrc);

        var channelBuilder = ManagedChannelBuilder
                .forAddress(host, port)
                .intercept(new ClientInterceptor[]{clientInterceptor})
                .executor(executor)
                .usePlaintext();
        this.channel = channelBuilder.build();
        this.executor = executor;
    }

    protected HotspotUserId createUserId(@NotNull String userName, @NotNull String domain) {
        return HotspotUserId.newBuilder()
                .setUsername(userName)
                .setDomain(domain)
                .build();
    }

    @Override
    public void close() {
        this.channel.shutdown();
        try {
            // Long.MAX_VALUE nanoseconds is about 292 years, so close() in effect waits until
            // every in-flight call has finished.
            this.channel.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets the caller still see the interrupt; close() then
            // goes on to stop the executor.
            Thread.currentThread().interrupt();
        }
        // The executor is stopped only after the channel, so callbacks for calls that were still
        // finishing can run.
        if (executor != null) {
            executor.shutdown();
        }
    }
}
