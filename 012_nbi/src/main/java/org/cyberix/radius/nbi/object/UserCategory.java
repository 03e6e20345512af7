package org.cyberix.radius.nbi.object;

import java.util.EnumSet;
import java.util.Set;

/**
 * Category of a RADIUS user (attribute Cyberix-User-Category).
 */
public enum UserCategory {
    hotspot, enterprise, equipment, voucher, bras, voucher_bras;

    /** Categories whose password may be stored encrypted rather than as Cleartext-Password. */
    public static final Set<UserCategory> ENCRYPT_PASSWORD_ALLOWED = EnumSet.of(enterprise, equipment);
}
