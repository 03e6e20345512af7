package org.cyberix.mercury.enums;

/**
 * Groups of tariff attributes; all but BRAS are sent in the lists of grpc.HotspotTariffResponse.
 */
public enum TariffAttributeType {
    CHECK,
    REPLY,
    GROUPCHECK,
    GROUPREPLY,
    PORTAL,
    BRAS
}
