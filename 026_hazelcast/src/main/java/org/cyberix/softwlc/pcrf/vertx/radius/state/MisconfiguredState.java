/*
 * Authentication outcome for missing or inconsistent configuration data, carrying either a message
 * or a cause.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.state;

public class MisconfiguredState extends GenericAuthenticationState {
    public MisconfiguredState(Throwable cause) {
        super(cause);
    }

    public MisconfiguredState(String message) {
        super(message);
    }
}
