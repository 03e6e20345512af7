/*
 * Converts keys by regex replacement, turning each dot into the two-character marker "~p" and
 * back.
 */
package org.cyberix.softwlc.pcrf.vertx.tools;

public final class MongoTools {

    public static final String DOT = ".";
    public static final String DOT_REGEX = "\\.";
    public static final String DOT_UNICODE = "~p";

    private MongoTools() {
    }

    public static String escape(String key) {
        return key.replaceAll(DOT_REGEX, DOT_UNICODE);
    }

    /**
     * Any "~p" that was already in the key before escaping also becomes a dot here.
     */
    public static String unescape(String escapedKey) {
        return escapedKey.replaceAll(DOT_UNICODE, DOT);
    }

}
