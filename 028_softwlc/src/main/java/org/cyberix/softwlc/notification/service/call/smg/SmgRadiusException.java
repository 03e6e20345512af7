/*
 * Wraps RADIUS failures in the JRadius exception type, passing the message, the cause or both
 * straight to the parent constructors.
 */
package org.cyberix.softwlc.notification.service.call.smg;

import net.jradius.exception.RadiusException;

public class SmgRadiusException extends RadiusException {

    public SmgRadiusException(String msg) {
        super(msg);
    }

    public SmgRadiusException(String msg, Exception e) {
        super(msg, e);
    }

    public SmgRadiusException(Exception e) {
        super(e);
    }

}
