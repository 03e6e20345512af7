/*
 * The two kinds of tariff: HOTSPOT and PCRF.
 */
package org.cyberix.mercury.enums;

public enum TariffType {
    HOTSPOT,
    PCRF
}
