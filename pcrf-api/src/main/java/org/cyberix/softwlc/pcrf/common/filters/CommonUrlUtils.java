package org.cyberix.softwlc.pcrf.common.filters;

import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

/**
 * Checks and conversions of the URL and IP filter content that the NBI stores and the PCRF
 * serves to the BRAS.
 */
public final class CommonUrlUtils {

    private static final String OCTET = "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
    private static final String IPV4 = OCTET + "(\\." + OCTET + "){3}";
    private static final Pattern IPV4_PATTERN = Pattern.compile(IPV4);
    /** An address with a prefix length, e.g. 10.0.0.0/24. */
    private static final Pattern IPV4_MASK_PATTERN = Pattern.compile(IPV4 + "/(3[0-2]|[12]?[0-9])");

    private CommonUrlUtils() {
    }

    /**
     * @return true when value is a dotted IPv4 address such as 192.168.0.1; false for null or ""
     */
    public static boolean checkIPv4(String value) {
        return value != null && IPV4_PATTERN.matcher(value).matches();
    }

    /**
     * @return true when value is an IPv4 address with a prefix length of 0 to 32, e.g. 10.0.0.0/8
     */
    public static boolean checkIPv4Mask(String value) {
        return value != null && IPV4_MASK_PATTERN.matcher(value).matches();
    }

    /**
     * The form of a URL that is compared and sent on: scheme and host in lower case, the host in
     * its ASCII (punycode) form. For example "HTTP://Пример.рф/a" gives
     * "http://xn--e1afmkfd.xn--p1ai/a".
     *
     * @return the normalized URL, or null when the URL has no host or can't be parsed
     */
    public static String normalize(String url) {
        try {
            return withHost(url, host -> IDN.toASCII(host).toLowerCase(Locale.ROOT));
        } catch (MalformedURLException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The form of a URL that is shown to a person: a punycode host is turned back into Unicode.
     * A URL that can't be parsed is returned unchanged.
     */
    public static String humanize(String url) {
        try {
            final String result = withHost(url, IDN::toUnicode);
            return result == null ? url : result;
        } catch (MalformedURLException | IllegalArgumentException e) {
            return url;
        }
    }

    private static String withHost(String url, UnaryOperator<String> hostForm) throws MalformedURLException {
        if (url == null) {
            return null;
        }
        final URL parsed = new URL(url.trim());
        if (parsed.getHost().isEmpty()) {
            return null;
        }
        final StringBuilder result = new StringBuilder(parsed.getProtocol().toLowerCase(Locale.ROOT))
                .append("://");
        if (parsed.getUserInfo() != null) {
            result.append(parsed.getUserInfo()).append('@');
        }
        result.append(hostForm.apply(parsed.getHost()));
        if (parsed.getPort() != -1) {
            result.append(':').append(parsed.getPort());
        }
        result.append(parsed.getFile());
        if (parsed.getRef() != null) {
            result.append('#').append(parsed.getRef());
        }
        return result.toString();
    }
}
