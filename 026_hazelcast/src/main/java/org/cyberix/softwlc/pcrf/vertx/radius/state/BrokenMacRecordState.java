/*
 * Authentication outcome for a broken MAC record, raised as an exception that carries either a
 * message or a cause.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.state;

public class BrokenMacRecordState extends GenericAuthenticationState {
    public BrokenMacRecordState(Throwable cause) {
        super(cause);
    }

    public BrokenMacRecordState(String message) {
        super(message);
    }
}
