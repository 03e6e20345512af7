package org.cyberix.softwlc.hazelcast.tools;

import java.util.regex.Pattern;

/** Helpers for dotted domain names such as "branch.root": the parent drops the first label. */
public final class DomainTools {

    private static final Pattern DOMAIN = Pattern.compile("^[^.\\s]+(\\.[^.\\s]+)*$");

    private DomainTools() {
    }

    /** "a.b.c" gives "b.c"; a single label or null gives null. */
    public static String getParentDomain(String domain) {
        if (domain == null) return null;
        int i = domain.indexOf('.');
        return i < 0 || i == domain.length() - 1 ? null : domain.substring(i + 1);
    }

    public static boolean isValidDomain(String domain) {
        return domain != null && DOMAIN.matcher(domain).matches();
    }

    /** A regular expression matching the domain itself and each of its parents. */
    public static String getDomainAndParentRegex(String domain) {
        StringBuilder sb = new StringBuilder("^(");
        for (String d = domain; d != null; d = getParentDomain(d)) {
            if (sb.length() > 2) sb.append('|');
            sb.append(Pattern.quote(d));
        }
        return sb.append(")$").toString();
    }
}
