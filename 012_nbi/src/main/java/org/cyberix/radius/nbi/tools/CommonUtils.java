package org.cyberix.radius.nbi.tools;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiAttr;


/**
 * String and SQL helpers.
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** Escapes the LIKE wildcards '%' and '_' (and the escape char '\'). */
    public static String escapeLike(String value) {
        return escapeLike(value, '\\');
    }

    public static String escapeLike(String value, char escape) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '%' || c == '_' || c == escape) {
                sb.append(escape);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** escapeLike plus doubled single quotes, for values written into SQL text. */
    public static String escapeLikeAndSql(String value) {
        String escaped = escapeLike(value);
        return escaped == null ? null : escaped.replace("'", "''");
    }

    /**
     * A MAC in the database form: lower case, '-' separated (aa-bb-cc-dd-ee-ff); a MAC prefix
     * ("00:14:22") gets the same form, as SSIDStorage matches link keys by it.
     */
    public static String dbFormatMac(String mac) {
        if (mac == null) {
            return null;
        }
        String hex = mac.replaceAll("[^0-9A-Fa-f]", "").toLowerCase(Locale.ROOT);
        if (hex.length() != 12) {
            String lower = mac.toLowerCase(Locale.ROOT);
            return lower.matches("([0-9a-f]{2}[:-]){0,5}[0-9a-f]{2}") ? lower.replace(':', '-') : lower;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                sb.append('-');
            }
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }

    /** A user's pattern ('*' any text, '?' one char) as a MySQL REGEXP. */
    public static String prepareSQLRegex(String pattern) {
        if (pattern == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("^");
        for (char c : pattern.toCharArray()) {
            if (c == '*') {
                sb.append(".*");
            } else if (c == '?') {
                sb.append('.');
            } else if ("\\.[]{}()+-^$|".indexOf(c) >= 0) {
                sb.append('\\').append(c);
            } else {
                sb.append(c);
            }
        }
        return sb.append('$').toString();
    }

    public static int compareToWithNull(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }

    /**
     * The attributes of a SOAP request as the commanders read ATTR_LIST: one map per attribute
     * with NAME, OPER and VALUE (absent parts left out); empty for none.
     */
    public static List<Map<NbiRequestKey, String>> parseRadiusAttr(NbiAttr... attributes) {
        List<Map<NbiRequestKey, String>> result = new ArrayList<>();
        if (attributes != null) {
            for (NbiAttr attribute : attributes) {
                if (attribute == null) {
                    continue;
                }
                Map<NbiRequestKey, String> map = new EnumMap<>(NbiRequestKey.class);
                if (attribute.getName() != null) {
                    map.put(NbiRequestKey.NAME, attribute.getName());
                }
                if (attribute.getOper() != null) {
                    map.put(NbiRequestKey.OPER, attribute.getOper());
                }
                if (attribute.getValue() != null) {
                    map.put(NbiRequestKey.VALUE, attribute.getValue());
                }
                result.add(map);
            }
        }
        return result;
    }
}
