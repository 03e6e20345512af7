/*
 * Static helpers that turn request text into ints, booleans and dates, test MAC and IPv4 forms,
 * pull a value out of XML text, and copy beans between types. Dates go both ways through the
 * day-first EURO_DATE_TIME form, so getDateAsStr output parses back with parseEuroDateTime. The
 * text and date helpers answer null input with null, false or the default rather than throwing.
 */
package org.cyberix.radius.nbi.tools;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.BeanUtils;
import org.cyberix.radius.nbi.object.IAttribute;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.RadiusAttrObj;

/**
 * Conversions between texts, dates and objects.
 */
public final class Convert {
    /** Day first: 31.12.2024 23:59:59. */
    public static final String EURO_DATE_TIME = "dd.MM.yyyy HH:mm:ss";
    /**
     * Six hex pairs, each but the last optionally followed by ':' or '-', so 00:14:22:AA:BB:CC,
     * 00-14-22-aa-bb-cc, 001422aabbcc and mixed separators all match.
     */
    private static final Pattern MAC = Pattern.compile("^([0-9A-Fa-f]{2}[:-]?){5}[0-9A-Fa-f]{2}$");
    /**
     * Every part is optional, so it also matches "", "0" or "00:1"; isMacPrefix turns down the
     * empty string itself.
     */
    private static final Pattern MAC_PREFIX = Pattern.compile("^([0-9A-Fa-f]{2}[:-]?){0,5}[0-9A-Fa-f]{0,2}$");
    /**
     * Each of the four octets is one or two digits, 100 to 199, 200 to 249 or 250 to 255.
     */
    private static final Pattern IP = Pattern.compile("^((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)$");

    private Convert() {
    }

    public static String concatObj(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    public static boolean isEmpty(String value) {
        // Unlike CommonUtils.isEmpty, text of only spaces also counts as empty.
        return value == null || value.trim().isEmpty();
    }

    public static int getInt(String value, int defaultValue) {
        try {
            // Surrounding spaces are trimmed; null, a non-integer such as "12a" or one beyond int
            // range gives the default.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** true/false for "true"/"1" and "false"/"0", else null. */
    public static Boolean getBooleanWithoutDefaultValue(String value) {
        if (value == null) {
            return null;
        }
        // Case and surrounding spaces are ignored, so " TRUE " gives true and "yes" gives null.
        String v = value.trim().toLowerCase();
        if (v.equals("true") || v.equals("1")) {
            return Boolean.TRUE;
        }
        if (v.equals("false") || v.equals("0")) {
            return Boolean.FALSE;
        }
        return null;
    }

    public static Boolean getBooleanWithoutDefaoultValue(String value) {
        return getBooleanWithoutDefaultValue(value);
    }

    public static Calendar dateToCalendar(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public static String getEuroDateTime(Date date) {
        // A new formatter per call, as SimpleDateFormat keeps mutable state and is not
        // thread-safe.
        return date == null ? null : new SimpleDateFormat(EURO_DATE_TIME).format(date);
    }

    public static Date parseEuroDateTime(String value) throws ParseException {
        return value == null ? null : new SimpleDateFormat(EURO_DATE_TIME).parse(value);
    }

    public static String getDateAsStr(Calendar calendar) {
        return calendar == null ? null : getEuroDateTime(calendar.getTime());
    }

    /** The first match of the regex in the text, or null. */
    public static String findPattern(String text, String regex) {
        if (text == null) {
            return null;
        }
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        return m.find() ? m.group() : null;
    }

    /** The text of the first element named tag, or null. */
    public static String getXmlData(String xml, String tag) {
        String found = findPattern(xml, "<" + tag + ">.*?</" + tag + ">");
        // Strips the tags by length: for tag "a" and found "<a>x</a>" (8 chars) it takes chars 3
        // to 8-1-3=4, giving "x"; the lazy .*? stops at the first closing tag.
        return found == null ? null : found.substring(tag.length() + 2, found.length() - tag.length() - 3);
    }

    public static boolean isMac(String value) {
        return value != null && MAC.matcher(value).matches();
    }

    public static boolean isMacPrefix(String value) {
        return value != null && !value.isEmpty() && MAC_PREFIX.matcher(value).matches();
    }

    public static boolean isIp(String value) {
        return value != null && IP.matcher(value).matches();
    }

    /** A domain written with a leading dot stands for the domain and its nested domains. */
    public static boolean isDomainWithNested(String value) {
        return value != null && value.startsWith(".");
    }

    /** "1,2,3": the values (numbers, such as ids) as the list a caller puts into IN (...). */
    public static String getSqlIn(Object[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // No separator goes before the first value; an empty array yields an empty string.
            sb.append(i == 0 ? "" : ",").append(values[i]);
        }
        return sb.toString();
    }

    /** The attribute value as a RadiusAttrObj of the known attribute (or a bare one of the name). */
    public static RadiusAttrObj toRadiusAttribute(IAttribute attribute) {
        return new RadiusAttrObj(RadiusAttr.getRadiusAttr(attribute.getName()) != null
                ? RadiusAttr.getRadiusAttr(attribute.getName()) : new RadiusAttr(attribute.getName()),
                attribute.getOp(), attribute.getValue());
    }

    /** Copies the bean properties of each source into a new target of the type. */
    @SuppressWarnings("unchecked")
    public static <T> T[] convert(Object[] sources, Class<T> type) {
        T[] result = (T[]) Array.newInstance(type, sources.length);
        try {
            for (int i = 0; i < sources.length; i++) {
                // The type needs an accessible no-argument constructor; copyProperties then copies
                // the properties the two beans share by name.
                result[i] = type.getDeclaredConstructor().newInstance();
                BeanUtils.copyProperties(result[i], sources[i]);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot convert to " + type.getName(), e);
        }
        return result;
    }
}
