/*
 * Authentication outcome for an expired MAC authentication, carrying either a message or a cause.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.state;

public class MacAuthExpiredState extends GenericAuthenticationState {
    public MacAuthExpiredState(Throwable cause) {
        super(cause);
    }

    public MacAuthExpiredState(String message) {
        super(message);
    }
}
