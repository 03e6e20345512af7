/*
 * Common checked-exception base for the authentication outcome types, built without a stack trace
 * so that raising one costs little.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.state;

public abstract class GenericAuthenticationState extends Exception {
    public GenericAuthenticationState(String message) {
        super(message, null, true, false);
    }

    public GenericAuthenticationState(Throwable cause) {
        // A state built from a cause gets an empty message, so its detail comes only from the
        // cause.
        super("", cause, true, false);
    }
}
