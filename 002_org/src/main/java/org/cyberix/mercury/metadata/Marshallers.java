package org.cyberix.mercury.metadata;

import io.grpc.Metadata;
import io.grpc.Metadata.AsciiMarshaller;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ClassUtils;
import org.cyberix.mercury.exception.UtilityClassInstantiationException;

/**
 * Stores the actual {@link AsciiMarshaller} instances for data types supported by {@link HeaderKeys#createKey(String, Class)}.
 * Keep in mind that user is supposed to call {@link HeaderKeys#createKey(String, Class)} only with classes
 * registered in {@link #MARSHALLERS}.
 */
public final class Marshallers
{
    /**
     * Filled once in the static block below and never changed afterwards; the key classes are
     * wrapper types, never primitives.
     */
    private static final Map<Class<?>, Metadata.AsciiMarshaller<?>> MARSHALLERS = new HashMap<>();

    static
    {
        MARSHALLERS.put(String.class, Metadata.ASCII_STRING_MARSHALLER);
        MARSHALLERS.put(Boolean.class, new BooleanMarshaller());
    }

    /**
     * Returns an {@link AsciiMarshaller} corresponded to a data type.
     * Converts primitive types to their wrappers.
     *
     * @param type a data type to find a marshaller for.
     * @returns result an {@link AsciiMarshaller} for the specified type.
     * @throws IllegalArgumentException if no suitable marshaller found
     */
    static <T> AsciiMarshaller<T> forType(Class<T> type) throws IllegalArgumentException
    {
        // Maps a primitive to its wrapper, so boolean.class finds the Boolean entry.
        final Class<?> typeClass = type.isPrimitive() ? ClassUtils.primitiveToWrapper(type) : type;

        //noinspection unchecked
        return (AsciiMarshaller<T>) Optional.ofNullable(MARSHALLERS.get(typeClass))
            .orElseThrow(() -> new IllegalArgumentException("No suitable marshaller found for type " + type));
    }

    /**
     * Marshaller for boolean values.
     */
    public static final class BooleanMarshaller implements AsciiMarshaller<Boolean>
    {
        @Override
        public String toAsciiString(Boolean value)
        {
            // A null value gives the text "null", which parses back as false.
            return String.valueOf(value);
        }

        @Override
        public Boolean parseAsciiString(String serialized)
        {
            // BooleanUtils accepts forms such as "true", "yes" and "on"; anything else, including
            // null, gives false.
            return BooleanUtils.toBoolean(serialized);
        }
    }

    /**
     * Throws so that reflection cannot create an instance either.
     */
    private Marshallers()
    {
        throw new UtilityClassInstantiationException();
    }
}
