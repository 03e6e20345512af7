/*
 * Authentication outcome for an invalid SSID, carrying either a message or a cause through the
 * shared base.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.state;

public class InvalidSsidState extends GenericAuthenticationState {
    public InvalidSsidState(String message) {
        super(message);
    }

    public InvalidSsidState(Throwable cause) {
        super(cause);
    }
}
