package org.cyberix.softwlc.pcrf.tools.filters;

import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.pcrf.common.filters.CommonUrlUtils;

/**
 * Conversions of filter lines to the forms a BRAS reads: a URL without its scheme, and an IPv4
 * address or mask ("a.b.c.d/n") as a regular expression over TCP endpoints or HTTP URLs.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /** "http://Example.com/path" gives "example.com/path"; a line that is no URL is kept. */
    public static String getBrasUrl(String url) {
        String withScheme = url.contains("://") ? url : "http://" + url;
        String normalized = CommonUrlUtils.normalize(withScheme);
        if (normalized == null) return url;
        return normalized.substring(normalized.indexOf("://") + 3);
    }

    /** "10.0.0.0/24" gives "^10\.0\.0\.([0-9]+)(:[0-9]+)?$"; null for a line that is no IP or mask. */
    public static String writeIpToRegexpTcp(String line, Logger logger) {
        String re = ipRegexp(line, logger);
        return re == null ? null : "^" + re + "(:[0-9]+)?$";
    }

    /** The same address range inside an http or https URL. */
    public static String writeIpToRegexpHttp(String line, Logger logger) {
        String re = ipRegexp(line, logger);
        return re == null ? null : "^https?://" + re + "(:[0-9]+)?(/.*)?$";
    }

    private static String ipRegexp(String line, Logger logger) {
        String value = line.trim();
        if (!value.contains("/")) value = value + "/32";
        if (!CommonUrlUtils.checkIPv4Mask(value)) {
            logger.error("Invalid IP or mask '{}'", line);
            return null;
        }
        String[] parts = value.split("/");
        int bits = Integer.parseInt(parts[1]);
        String[] octets = parts[0].split("\\.");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            if (i > 0) sb.append("\\.");
            int prefix = Math.max(0, Math.min(8, bits - 8 * i));
            int o = Integer.parseInt(octets[i]);
            if (prefix == 8) {
                sb.append(o);
            } else if (prefix == 0) {
                sb.append("([0-9]+)");
            } else {
                int low = o & (0xFF << (8 - prefix)) & 0xFF;
                int high = low | (0xFF >> prefix);
                sb.append('(');
                for (int v = low; v <= high; v++) sb.append(v == low ? "" : "|").append(v);
                sb.append(')');
            }
        }
        return sb.toString();
    }
}
