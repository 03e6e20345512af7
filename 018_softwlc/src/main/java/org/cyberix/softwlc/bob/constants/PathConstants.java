/*
 * Holds the URL path templates that RouterConfiguration binds to DeviceHandler, plus the
 * path-variable name shared by the three per-device routes.
 */
package org.cyberix.softwlc.bob.constants;

/**
 * Клаас для хранения путей.
 */

public class PathConstants {

    public static final String GET_ICO = "/favicon.ico";

    public static final String GET_AP_LIST = "/GetAPList";

    public static final String GET_AP_AVAILABLE = "/GetAPAvailable/{mac}";

    public static final String GET_AP_DETAIL = "/GetAPDetail/{mac}";

    public static final String GET_AP_PERFORMANCE = "/GetAPPerformance/{mac}";

    public static final String GET_ALL_FILTER_FIELDS = "/GetAllFilterFields";

    public static final String FORCE_READ_FROM_DB = "/ForceReadFromDB";

    public static final String GET_VERSION = "/GetVersion";

    public static final String RELOAD_CONFIG = "/ReloadConfig";

    /**
     * This value must equal the {mac} placeholder in GET_AP_AVAILABLE, GET_AP_DETAIL and
     * GET_AP_PERFORMANCE. The variable is found under this name only while the two stay the same.
     */
    public static final String MAC_PATH_VARIABLE = "mac";

    private PathConstants() {
        throw new IllegalStateException("Utility class");
    }

}
