/*
 * Shared constants and static helpers used by the loaders: checking region ids, walking up dotted
 * domain names, replacing disallowed characters in strings, and normalizing MAC addresses into a
 * compact form and a dashed cell form.
 */
package org.cyberix.softwlc.getradiusdata;

import java.util.Optional;
import java.util.regex.Pattern;

public interface Utils {
    String NOT_FOUND = "NOT_FOUND";
    int MIN_ELAPSEDD = 13_000;
    int MAX_ELAPSEDD = 26_000;

    static boolean isRegionValid(String regionId) {
        try {
            // True only for a decimal integer above zero; null, blank, non-numeric or beyond-int
            // text gives false.
            return regionId != null && Integer.parseInt(regionId) > 0;
        } catch (NumberFormatException n) {
        }

        return false;
    }

    static String getParentDomain(String domain) {
        int dot = domain.indexOf(".");
        // Drops the first label: a.b.c gives b.c, then c, then null; a name with no dot, a leading
        // dot or a trailing dot also gives null.
        if (dot > 0 && dot < domain.length() - 1) {
            return domain.substring(dot + 1);
        }

        return null;
    }

    /**
     * Matches a semicolon or any character outside Latin-1, the Cyrillic block and the numero
     * sign; protectString trims, turns each match into a comma, and turns null into an empty
     * string.
     */
    Pattern PROTECT_PATTERN = Pattern.compile(";|[^\\x00-\\xFF\\x{0400}-\\x{04FF}\u2116]");

    static String protectString(String str) {
        return Optional.ofNullable(str)
                .map(String::trim)
                .map(s -> PROTECT_PATTERN.matcher(s).replaceAll(","))
                .orElse("");
    }

    Pattern MAC_SEPARATOR = Pattern.compile("[:-]");
    /**
     * Six hex pairs with any run of colons or dashes, or none, between them, so a compact
     * 001A2B3C4D5E also matches.
     */
    Pattern MAC_PATTERN = Pattern.compile("^[0-9A-Fa-f]{2}([:-]*[0-9A-Fa-f]{2}){5}$");

    static String convertMacToWRLMacFormat(String mac) {
        return Optional.ofNullable(mac)
                .filter(s -> MAC_PATTERN.matcher(s).matches())
                .map(s -> MAC_SEPARATOR.matcher(s).replaceAll(""))
                .map(String::toUpperCase)
                .orElse(null);
    }

    static String convertToCellFormat(String mac, String ssidName){
        StringBuilder sb = new StringBuilder();

        // Strips separators, splits into two-character groups via the \G lookbehind and joins them
        // with dashes, so 00:1a:2b:3c:4d:5e with SSID guest becomes 00-1A-2B-3C-4D-5E:guest; an
        // invalid MAC leaves the part before the colon empty.
        String formattedMac = Optional.ofNullable(mac)
                .filter(s -> MAC_PATTERN.matcher(s).matches())
                .map(s -> MAC_SEPARATOR.matcher(s).replaceAll(""))
                .map(s -> String.join("-", s.split("(?<=\\G.{2})")))
                .map(String::toUpperCase)
                .orElse(null);

        sb.append((formattedMac != null) ? formattedMac : "");
        sb.append(":");
        sb.append((ssidName != null) ? ssidName : "");
        return sb.toString();
    }

}
