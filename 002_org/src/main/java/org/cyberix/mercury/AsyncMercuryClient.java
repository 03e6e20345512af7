/*
 * Non-blocking client for the tariff service: it opens the gRPC channel through the shared base
 * with its own thread pool, and returns each call's pending reply wrapped in an AsyncResult so
 * callers attach callbacks instead of waiting.
 */
package org.cyberix.mercury;

import grpc.HotspotUserId;
import grpc.StatusResponse;
import grpc.TariffServiceGrpc;
import grpc.UpdateScenarioIndexRequest;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class AsyncMercuryClient extends MercuryClientBase {

    private final TariffServiceGrpc.TariffServiceFutureStub tariffServiceAsync;

    public AsyncMercuryClient(String host, int port, boolean isTrustedSrc, int poolSize) {
        // The pool keeps one core thread and adds threads up to poolSize only once its 1000-slot
        // queue is full; a poolSize below 1 makes this constructor throw.
        super(host, port, isTrustedSrc, new ThreadPoolExecutor(
                1, poolSize, 30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(1000)
        ));

        tariffServiceAsync = TariffServiceGrpc.newFutureStub(channel);
    }

    public AsyncResult<StatusResponse> updateTariffScenarioIndex(@NotNull String username, @NotNull String domain, int index) {
        var userId = createUserId(username, domain);
        var request = UpdateScenarioIndexRequest.newBuilder()
                .setHotspotUserId(userId)
                .setIndex(index)
                .build();
        // The future stub sends the request right away; the AsyncResult only wraps the returned
        // future.
        return new AsyncResult<>(tariffServiceAsync.updateTariffScenarioIndex(request));
    }
}
