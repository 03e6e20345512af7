/*
 * Authentication outcome for a request with no MAC present, carrying either a message or a cause.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.state;

public class NoMacPresentState extends GenericAuthenticationState {
    public NoMacPresentState(Throwable cause) {
        super(cause);
    }

    public NoMacPresentState(String message) {
        super(message);
    }
}
