package org.cyberix.softwlc.notification.exception;

/**
 * Exception that indicates a service which is not configured.
 */
public class NotConfiguredServiceException extends RuntimeException {
    /**
     * NotConfiguredServiceException constructor.
     *
     * @param componentName name of not configured service.
     */
    public NotConfiguredServiceException(String componentName) {
        // Message example: "mail" becomes "mail is not configured".
        super(componentName + " is not configured");
    }
}
