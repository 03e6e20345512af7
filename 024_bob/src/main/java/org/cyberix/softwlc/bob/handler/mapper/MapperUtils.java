package org.cyberix.softwlc.bob.handler.mapper;

import com.google.common.base.Strings;

import java.util.StringJoiner;

/**
 * Класс {@link MapperUtils} предоставляет общие функции для форматирования
 */
public class MapperUtils {
    /**
     * The literal text "null" counts as absent, so a column rendered through String.valueOf on a
     * null value is dropped from joined output.
     */
    private static final String NULL_VALUE = "null";

    /**
     * Throws so that even reflective instantiation fails; only the static method is meant to be
     * used.
     */
    private MapperUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Метод для объединения переданной строки с переданными аргументами,
     * если аргумент является пустым или нулевым значением, исключаем его из результата
     *
     * @param delimiter разделитель
     * @param args      строки
     * @return объединенную строку с учетом разделителя
     */
    public static String joinWithCheck(CharSequence delimiter, CharSequence... args) {
        StringJoiner joiner = new StringJoiner(delimiter);
        for (CharSequence arg : args) {
            String string = arg == null ? null : arg.toString();
            // Skips null, empty and any case of "null"; with delimiter ", " and args ("101000",
            // null, "", "Lenina") the result is "101000, Lenina". All-skipped input gives "".
            if (!Strings.isNullOrEmpty(string) && !NULL_VALUE.equalsIgnoreCase(string)){
                joiner.add(arg);
            }
        }
        return joiner.toString();
    }
}
