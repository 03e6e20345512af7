/*
 * Holds shared constants for web responses: content types, no-cache header values, path pieces and
 * a megabyte size. The class is final and has a private constructor, so it is never instantiated.
 */
package org.cyberix.softwlc.pcrf.vertx.web;

public final class PcrfWebConst {

    private PcrfWebConst(){}

    public static final String APPLICATION = "Application";
    @Deprecated
    public static final String PAGE = "Page";
    @Deprecated
    public static final String STATE = "State";
    public static final String APPLICATION_JSON = "application/json";
    /**
     * Gives "application/json; charset=utf-8", the same text as
     * CyberixRoutingHandler.APPLICATION_JSON_UTF8.
     */
    public static final String APPLICATION_JSON_UTF8 = APPLICATION_JSON + "; charset=utf-8";
    public static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
    public static final String CACHE_CONTROL_NO_CACHE = "no-cache, no-store, must-revalidate";
    public static final String EXPIRES_0 = "0";
    /**
     * A lone slash also works as a regex for String.split, because slash has no special meaning in
     * Java patterns.
     */
    public static final String SLASH_REGEX = "/";
    public static final String FILTERS_ROOT = "filters";
    public static final String APPS_ROOT = "apps";
    public static final String DOC_ROOT = "doc";

    /**
     * 1024 * 1024 bytes, so 52428800 / MB gives 50.
     */
    public static final int MB = 1048576;

}
