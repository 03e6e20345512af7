package org.cyberix.radius.nbi.storage.geo;

/**
 * Values of the geo objects (CYBERIX_OBJ_GEO).
 */
public final class GeoObjConst {
    /** The types of the access points among the geo objects. */
    public static final String[] AP_DEVICES = {"WEP", "WOP", "GenericAp", "WB"};

    private GeoObjConst() {
    }
}
