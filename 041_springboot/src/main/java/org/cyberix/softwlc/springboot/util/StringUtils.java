/*
 * Static helpers for null-tolerant string cleanup: trimToNull turns blank input into null, and
 * join uses it to drop null or blank entries before comma-joining.
 */
package org.cyberix.softwlc.springboot.util;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public final class StringUtils {
    /**
     * Throwing keeps even reflective instantiation from succeeding.
     */
    private StringUtils() {
        throw new UnsupportedOperationException();
    }

    @Nullable
    public static String join(@Nullable String... strings) {
        if (strings == null) {
            return null;
        }
        // Example: join(" a", null, " ", "b ") yields "a,b"; if every entry is dropped, the result
        // is an empty string, not null.
        return Stream.of(strings)
                .map(StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .collect(Collectors.joining(","));
    }

    @Nullable
    public static String trimToNull(@Nullable String toTrim) {
        if (toTrim == null) {
            return null;
        }
        final String trimmed = toTrim.trim();
        if (trimmed.length() == 0) {
            return null;
        }
        return trimmed;
    }

    @Nullable
    public static String removeStart(String prefix, String string) {
        if (string == null) {
            return null;
        }
        // Only one occurrence is stripped: removeStart("ab", "ababc") gives "abc".
        if (string.startsWith(prefix)) {
            return string.substring(prefix.length());
        } else {
            return string;
        }
    }
}
