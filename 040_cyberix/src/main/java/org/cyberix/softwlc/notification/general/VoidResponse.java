package org.cyberix.softwlc.notification.general;

import org.cyberix.softwlc.notification.api.AbstractResponse;

/**
 * Reply without data.
 */
public final class VoidResponse extends AbstractResponse {
}
