/*
 * Pairs a result with the response of the step that produced it. Constructors without a response
 * use a fresh NbiResponse, and isSuccess tests that response's code.
 */
package org.cyberix.radius.nbi.object;

import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * A value together with the response of the check that produced it.
 */
public class ErrorCodeWith<T> {
    private final T object;
    private final IResponse response;

    public ErrorCodeWith() {
        this(null, new NbiResponse());
    }

    public ErrorCodeWith(T object) {
        this(object, new NbiResponse());
    }

    public ErrorCodeWith(IResponse response) {
        this(null, response);
    }

    public ErrorCodeWith(T object, IResponse response) {
        this.object = object;
        this.response = response;
    }

    public T getObject() {
        return object;
    }

    public IResponse getResponse() {
        return response;
    }

    public boolean isSuccess() {
        // A null response counts as success, as does any response whose code equals SUCCESS's
        // code.
        return response == null || response.getCode() == ErrorCode.SUCCESS.getCode();
    }
}
