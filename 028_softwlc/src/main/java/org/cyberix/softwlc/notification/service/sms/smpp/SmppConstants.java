/*
 * Holds the SMPP config name used both as the gateway lookup key and as a bean activation value.
 */
package org.cyberix.softwlc.notification.service.sms.smpp;

/**
 * Вспомогательный класс
 */
public final class SmppConstants {

    public static final String GATEWAY_CONFIG = "smpp.conf";

    private SmppConstants(){

        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
