/*
 * Static helpers shared by the full-report creators: converting a date to XMLGregorianCalendar,
 * localizing through the fullReport message bundle, and formatting counts and durations for
 * display. The localization methods build a new message source on each call.
 * setLocalizedParameters puts the resulting bundle and the locale into a JasperReports parameter
 * map.
 */
package org.cyberix.softwlc.executor.fullreport;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.cyberix.softwlc.executor.misc.Const;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.MessageSourceResourceBundle;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

public final class ReportUtils {
    private static final Logger logger = LoggerFactory.getLogger(ReportUtils.class);

    private ReportUtils() {
    }

    /**
     * Метод конвертирования даты в формат XMLGregorianCalendar
     *
     * @param date дата
     * @return XMLGregorianCalendar дата в формате XMLGregorianCalendar
     */
    public static XMLGregorianCalendar toXMLGregorianCalendar(LocalDateTime date) {
        if (date == null) {
            return null;
        }
        GregorianCalendar gCalendar = new GregorianCalendar();
        // The date-time is read in the JVM default zone and reduced to whole epoch seconds, so any
        // fraction of a second is dropped.
        long epochSec = date.atZone(ZoneId.systemDefault()).toEpochSecond();
        gCalendar.setTimeInMillis(epochSec * 1000);
        XMLGregorianCalendar xmlCalendar = null;
        try {
            xmlCalendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(gCalendar);
        } catch (DatatypeConfigurationException ex) {
            // On a factory configuration error the exception is only logged, and the method
            // returns null, just as it does for null input.
            logger.error(ex.getMessage(), ex);
        }
        return xmlCalendar;
    }

    /**
     * Получить строку с диапазоном значений или локализованное слово вместо количества повторных подключений.
     * @param returnCountString количество повторных подключений
     * @param locale локаль для вывода на нужном языке
     * @return диапазон значений, локализованное слово или исходная строка
     */
    public static String getReturnConnectCountRepresentationString(String returnCountString, Locale locale) {
        // Switching on a null string throws NullPointerException. "4", "6" and "11" become ranges,
        // "21" becomes a localized label, and any other value, such as "2", is returned unchanged.
        switch (returnCountString) {
            case "4":
                return "4..5";
            case "6":
                return "6..10";
            case "11":
                return "11..20";
            case "21":
                return getLocalizedMessage("hs.count_revisit_connect_stat.21_and_more", locale);
            default:
                return returnCountString;
        }
    }

    public static String getLocalizedMessage(String messageToLocalized, Locale locale) {
        var resourceBundle = new MessageSourceResourceBundle(messageSource(), locale);
        return resourceBundle.getString(messageToLocalized);
    }

    public static ReloadableResourceBundleMessageSource messageSource() {
        ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();

        messageSource.setBasename("classpath:fullReport");
        messageSource.setCacheSeconds(2500000);
        messageSource.setDefaultEncoding(StandardCharsets.ISO_8859_1.name());
        // With the code used as the default message, a missing key comes back as the key text
        // itself instead of raising an error.
        messageSource.setUseCodeAsDefaultMessage(true);
        return messageSource;
    }

    public static void setLocalizedParameters(Map<String, Object> parameters, Locale locale) {
        var resourceBundle = new MessageSourceResourceBundle(messageSource(), locale);
        // These are the built-in JasperReports parameter names, so $R{...} keys and
        // locale-sensitive formatting in a template use this bundle and this locale.
        parameters.put("REPORT_RESOURCE_BUNDLE", resourceBundle);
        parameters.put("REPORT_LOCALE", locale);
    }

    public static String convertSecondsToStringWithUnit(Double seconds) {
        // The cast truncates toward zero, and the next line clamps the result to the TimeUnit
        // range. Zero seconds gives log(0), which is negative infinity; that casts to
        // Integer.MIN_VALUE and clamps to 0, so the output is "0.0 s".
        int rawMagnitude = (int) (Math.log(seconds / Const.MAGNITUDE_SWITCH_THRESHOLD) / Const.TIME_LOG);
        int magnitude = Math.max(0, Math.min(TimeUnit.values().length - 1, rawMagnitude));

        String suffix = TimeUnit.values()[magnitude].name();
        double divider = Math.pow(Const.SECONDS_TIME_BASE, magnitude);
        // formatted uses the default locale, so the decimal separator depends on it.
        return "%.1f %s".formatted(seconds / divider, suffix);
    }
}
