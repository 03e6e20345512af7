package org.cyberix.softwlc.bob.handler.mapper;

import com.google.common.base.Strings;

import java.util.StringJoiner;

/**
 * Функции для маппера
 */
public class MapperUtils {
    private static final String NULL_VALUE = "null";

    /**
     * Конструктор класса
     */
    private MapperUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Функция для обьединения строк с проверкой на null
     *
     * @param delimiter разделитель
     * @param args список строк
     * @return сформированную склееную строку
     */
    public static String joinWithCheck(CharSequence delimiter, CharSequence... args) {
        StringJoiner joiner = new StringJoiner(delimiter);
        for (CharSequence cs: args) {
            String string = cs == null ? null : cs.toString();
            // Null, empty and the literal text "null" in any case are skipped, so ("a", null,
            // "NULL", "b") with ", " gives "a, b".
            if (!Strings.isNullOrEmpty(string) && !NULL_VALUE.equalsIgnoreCase(string)) {
                joiner.add(cs);
            }
        }
        return joiner.toString();
    }

    /**
     * Функция для обрезки лишней части от строки
     *
     * @param groupName первоначальное значение
     * @return сформированное значение
     */
    public static String getShortGroup(String groupName) {
        if (groupName == null) {
            return null;
        }

        // Keeps text up to the first dot, e.g. "root.sub.leaf" gives "root"; a string starting
        // with a dot gives an empty string.
        return groupName.split("\\.")[0];
    }
}
