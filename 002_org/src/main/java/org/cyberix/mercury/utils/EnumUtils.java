/*
 * Builds read-only lookup maps from an enum's constants to keys chosen by the caller.
 */
package org.cyberix.mercury.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.cyberix.mercury.exception.UtilityClassInstantiationException;

public final class EnumUtils {

    /**
     * The LinkedHashMap keeps keys in the order of the given array, and the unmodifiable wrapper
     * makes put or remove throw UnsupportedOperationException.
     */
    public static <T extends Enum<T>, K> Map<K, T> collectToMap(T[] values, Function<T, K> keyExtractor) {
        return Collections.unmodifiableMap(
                Stream.of(values).collect(
                        Collectors.toMap(
                                keyExtractor,
                                Function.identity(),
                                (u, v) -> {
                                    // Two constants with the same key fail fast; the message names
                                    // the second constant, not the shared key.
                                    throw new IllegalStateException("Duplicate key: " + v);
                                },
                                LinkedHashMap::new
                        )
                )
        );
    }

    private EnumUtils() {
        throw new UtilityClassInstantiationException();
    }
}
