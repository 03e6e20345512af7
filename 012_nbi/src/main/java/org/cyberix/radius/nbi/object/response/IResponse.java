package org.cyberix.radius.nbi.object.response;

/**
 * A response of an operation: its result code (0 is success).
 */
public interface IResponse {
    int getCode();
}
