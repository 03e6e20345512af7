/*
 * Holds a non-null Called-Station-Id and tests it with String.matches, so a rule's regex must
 * match the whole value, not only part of it.
 */
package org.cyberix.softwlc.pcrf.vertx.radius;

import java.util.Objects;

/** A Called-Station-Id ("AP-MAC:SSID"), matched as it stands. */
public class CalledStationIDValue implements Matching {

    private final String value;

    public CalledStationIDValue(String value) {
        this.value = Objects.requireNonNull(value, "Called-Station-Id");
    }

    @Override
    public boolean matches(String regex) {
        return value.matches(regex);
    }
}
