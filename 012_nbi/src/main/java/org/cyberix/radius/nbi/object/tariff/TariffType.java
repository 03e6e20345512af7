package org.cyberix.radius.nbi.object.tariff;

/**
 * Selector of tariff lists: only tariffs offered on portals.
 */
public enum TariffType {
    Portal
}
