package org.cyberix.softwlc.pcrf.vertx.tools;

import io.vertx.core.json.JsonObject;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/**
 * MAC and IP helpers. A MAC is read from its first 17 characters (so "AA-BB-CC-DD-EE-FF:ssid"
 * gives the AP MAC) with ':' or '-' separators, or from 12 bare hex digits. The database form is
 * "aa:bb:cc:dd:ee:ff", the RADIUS form "AA-BB-CC-DD-EE-FF".
 */
public final class MacUtils {

    private static final Pattern MAC = Pattern.compile("^[0-9a-fA-F]{2}([:-][0-9a-fA-F]{2}){5}$");
    private static final Pattern BARE_MAC = Pattern.compile("^[0-9a-fA-F]{12}$");
    private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    private MacUtils() {
    }

    public static boolean isValidMac(String mac) {
        return mac != null && MAC.matcher(mac).matches();
    }

    public static boolean isValidIp(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }

    /** The MAC in database form, or null when the value holds none. */
    public static String normalize(String value) {
        if (value == null) return null;
        String s = value.trim();
        if (s.length() >= 17 && MAC.matcher(s.substring(0, 17)).matches()) {
            s = s.substring(0, 17);
        } else if (BARE_MAC.matcher(s).matches()) {
            s = s.replaceAll("(..)(?!$)", "$1:");
        } else {
            return null;
        }
        return s.replace('-', ':').toLowerCase(Locale.ROOT);
    }

    public static Optional<String> getValidMac(String value) {
        return Optional.ofNullable(normalize(value));
    }

    /** The calling station's MAC of a request in database form, or null. */
    public static String getValidMac(JsonObject json) {
        return normalize(json.getString(JsonMsgLabel.callingstationid.name()));
    }

    public static Optional<String> getValidHyphenUppercaseMac(String value) {
        return getValidMac(value).map(m -> m.replace(':', '-').toUpperCase(Locale.ROOT));
    }

    public static String dbFormatMac(String value) {
        return normalize(value);
    }

    /** The MAC part in RADIUS form, any suffix after it (":ssid") kept; other values unchanged. */
    public static String radiusFormatMac(String value) {
        return getValidHyphenUppercaseMac(value)
                .map(m -> value.length() > 17 && isValidMac(value.substring(0, 17)) ? m + value.substring(17) : m)
                .orElse(value);
    }
}
