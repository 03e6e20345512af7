/*
 * Wraps a Guava ListenableFuture of a gRPC reply so callers can register success and failure
 * consumers and choose the thread they run on; the shorter then overloads fill in defaults and
 * delegate to the three-argument form.
 */
package org.cyberix.mercury;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

public class AsyncResult<V> {
    private final static Consumer<Throwable> NO_OP = t -> {};
    private final ListenableFuture<V> future;

    AsyncResult(ListenableFuture<V> future) {
        this.future = future;
    }

    public void then(Consumer<V> onSuccess) {
        // The no-op consumer silently drops any failure.
        then(onSuccess, NO_OP);
    }

    public void then(Consumer<V> onSuccess, Consumer<Throwable> onFailure) {
        // The direct executor runs the consumer on whichever thread completes the future, so a
        // slow consumer holds that thread.
        then(onSuccess, onFailure, MoreExecutors.directExecutor());
    }

    public void then(Consumer<V> onSuccess, Consumer<Throwable> onFailure, Executor callbackExecutor) {
        var callback = new FutureCallback<V>() {
            @Override
            public void onSuccess(V result) {
                onSuccess.accept(result);
            }

            @Override
            public void onFailure(Throwable t) {
                onFailure.accept(t);
            }
        };
        // Each call registers another callback, so calling then twice runs both pairs of
        // consumers.
        Futures.addCallback(future, callback, callbackExecutor);
    }

    public ListenableFuture<V> toFuture() {
        return future;
    }
}
