/*
 * Static helper that indexes an enum's constants by a key the caller chooses.
 */
package org.cyberix.softwlc.notification;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class EnumUtils {

    /**
     * Keeps the array's order in a LinkedHashMap wrapped read-only; if two constants yield the
     * same key, for example both mapping to "x", the merge function throws IllegalStateException
     * naming the later constant.
     */
    public static <T extends Enum<T>, K> Map<K, T> collectToMap(T[] values, Function<T, K> keyExtractor) {
        return Collections.unmodifiableMap(
                Stream.of(values)
                        .collect(Collectors.toMap(keyExtractor, Function.identity(), (u, v) -> {
                                    throw new IllegalStateException("Duplicate key: " + v);
                                },
                                LinkedHashMap::new))
        );
    }

    private EnumUtils() {
        throw new UnsupportedOperationException();
    }

}
