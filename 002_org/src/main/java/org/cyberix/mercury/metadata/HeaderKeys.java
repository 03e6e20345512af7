/*
 * Declares gRPC metadata keys whose values are sent as ASCII headers; each key is built once, at
 * class load, from its name and the marshaller that Marshallers.forType picks for its value class.
 */
package org.cyberix.mercury.metadata;

import io.grpc.Metadata;

import org.cyberix.mercury.exception.UtilityClassInstantiationException;

/**
 * Holder of {@link Metadata.Key}, used to send additional data using GRPC headers.
 */
public final class HeaderKeys
{
    public static final Metadata.Key<Boolean> TRUSTED_SOURCE = createKey("trustedSource", Boolean.class);
    public static final Metadata.Key<String> SENDER_LOGIN = createKey("senderLogin", String.class);
    public static final Metadata.Key<String> SENDER_DOMAIN = createKey("senderDomain", String.class);

    /**
     * A class with no registered marshaller makes forType throw, which aborts initialization of
     * this class.
     */
    private static <T> Metadata.Key<T> createKey(String name, Class<T> type)
    {
        return Metadata.Key.of(name, Marshallers.forType(type));
    }

    private HeaderKeys()
    {
        throw new UtilityClassInstantiationException();
    }
}
