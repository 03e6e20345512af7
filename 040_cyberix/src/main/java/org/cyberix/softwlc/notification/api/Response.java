package org.cyberix.softwlc.notification.api;

/**
 * Marks the "data" object of a successful reply.
 */
public interface Response extends Message {
}
