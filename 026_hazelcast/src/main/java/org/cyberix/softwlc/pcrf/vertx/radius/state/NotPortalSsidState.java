/*
 * Authentication outcome for an SSID that is not a portal SSID, carrying either a message or a
 * cause.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.state;

public class NotPortalSsidState extends GenericAuthenticationState {
    public NotPortalSsidState(Throwable cause) {
        super(cause);
    }

    public NotPortalSsidState(String message) {
        super(message);
    }
}
