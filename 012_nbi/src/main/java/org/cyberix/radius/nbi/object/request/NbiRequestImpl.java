/*
 * Keeps the parameters of one request in a map keyed by NbiRequestKey and reads them back raw, as
 * text, as a list or converted to a requested type. A later set for the same key replaces the
 * earlier value. Typed reads go through getParamResult, and getParam with a type turns its Err
 * into a CyberixException with the caller's error code.
 */
package org.cyberix.radius.nbi.object.request;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.tools.sso.Result;

/**
 * Request parameters of one operation, by key.
 */
public class NbiRequestImpl implements INbiRequest {
    /**
     * EnumMap keeps one value per key, allows null values and lists entries in the enum's
     * declaration order, which info() shows.
     */
    private final Map<NbiRequestKey, Object> params = new EnumMap<>(NbiRequestKey.class);

    public NbiRequestImpl() {
    }

    public NbiRequestImpl(NbiRequestKey key, Object value) {
        setParam(key, value);
    }

    @Override
    public void setParam(NbiRequestKey key, Object value) {
        params.put(key, value);
    }

    @Override
    public INbiRequest appendParam(NbiRequestKey key, Object value) {
        setParam(key, value);
        return this;
    }

    @Override
    public String getStringParam(NbiRequestKey key) throws CyberixException {
        Object value = params.get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public Result<Optional<String>, NbiResponse> getStringParamResult(NbiRequestKey key) {
        // Always Ok: a missing key gives an empty Optional, never an error.
        Object value = params.get(key);
        return new Result.Ok<>(Optional.ofNullable(value == null ? null : value.toString()));
    }

    @Override
    public String getStringParam(NbiRequestKey key, String defaultValue) {
        Object value = params.get(key);
        // Only a missing value falls back to the default; an empty string is returned as it is.
        return value == null ? defaultValue : value.toString();
    }

    @Override
    public String getStringParam(NbiRequestKey key, ErrorCode errorCode, String defaultValue, boolean forceError)
            throws CyberixException {
        Object value = params.get(key);
        // Null and empty text both count as missing, but a blank string such as a single space
        // does not, because it is not trimmed. The error names the key by its enum name in lower
        // case.
        if (value == null || value.toString().isEmpty()) {
            if (forceError) {
                throw CyberixException.localized(errorCode, key.name().toLowerCase());
            }
            return defaultValue;
        }
        return value.toString();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getParam(NbiRequestKey key) {
        // Unchecked cast: a wrong target type fails with ClassCastException where the caller
        // assigns the result, not here.
        return (T) params.get(key);
    }

    @Override
    public Optional<Object> getParamOptional(NbiRequestKey key) {
        return Optional.ofNullable(params.get(key));
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Map<NbiRequestKey, String>> getListParam(NbiRequestKey key) throws CyberixException {
        Object value = params.get(key);
        // Null passes through, and a List is accepted without checking its elements; any other
        // type is rejected.
        if (value == null || value instanceof List) {
            return (List<Map<NbiRequestKey, String>>) value;
        }
        throw CyberixException.localized(ErrorCode.INCORRECT_REQUEST_PARAM, key.name().toLowerCase());
    }

    @Override
    public <T> T getParam(NbiRequestKey key, ErrorCode errorCode, Class<T> type, String name, boolean forceError)
            throws CyberixException {
        Result<Optional<T>, NbiResponse> result = getParamResult(key, errorCode, type, name, forceError);
        if (result.isErr()) {
            throw new CyberixException(errorCode, result.getErr().getDetail());
        }
        return result.unwrap().orElse(null);
    }

    /** The value as type: absent is empty (an error with forceError), a string is converted to a number or boolean. */
    @Override
    public <T> Result<Optional<T>, NbiResponse> getParamResult(NbiRequestKey key, ErrorCode errorCode, Class<T> type,
                                                               String name, boolean forceError) {
        Object value = params.get(key);
        if (value == null) {
            return forceError ? new Result.Err<>(NbiResponse.localized(errorCode, name)) : new Result.Ok<>(Optional.empty());
        }
        // A value already of the requested type is returned unchanged, so a String value is not
        // trimmed; only values of other types are converted from their trimmed text.
        if (type.isInstance(value)) {
            return new Result.Ok<>(Optional.of(type.cast(value)));
        }
        try {
            String text = value.toString().trim();
            Object converted;
            if (type == Integer.class) {
                // Example: the text " 42 " trims to 42, while "4.2" throws NumberFormatException
                // and ends as an Err.
                converted = Integer.valueOf(text);
            } else if (type == Long.class) {
                converted = Long.valueOf(text);
            } else if (type == Boolean.class) {
                // Boolean.valueOf never throws: only text equal to true, ignoring case, gives
                // true, so "yes" gives false.
                converted = Boolean.valueOf(text);
            } else if (type == Double.class) {
                converted = Double.valueOf(text);
            } else if (type == String.class) {
                converted = text;
            } else {
                // Types other than the five handled here cannot be converted and give an Err.
                return new Result.Err<>(NbiResponse.localized(errorCode, name));
            }
            return new Result.Ok<>(Optional.of(type.cast(converted)));
        } catch (NumberFormatException e) {
            return new Result.Err<>(NbiResponse.localized(errorCode, name));
        }
    }

    @Override
    public String info() {
        return params.toString();
    }

    @Override
    public String toString() {
        return "NbiRequestImpl" + info();
    }
}
