/*
 * Holds one name and value pair, with equality, a hash and text form that all depend on both
 * parts.
 */
package org.cyberix.radius.nbi.object.response;

import java.util.Objects;

/**
 * A named value of a request or a response.
 */
public class NbiParameter {
    private String name;
    private String value;

    public NbiParameter() {
    }

    public NbiParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Two parameters are equal only when both name and value match. Objects.equals treats two
     * nulls as equal, so two parameters that have both fields null compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NbiParameter)) {
            return false;
        }
        NbiParameter other = (NbiParameter) o;
        return Objects.equals(name, other.name) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal parameters give equal hashes
        // in sets and maps.
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        // Produces, for example, "rate=10". A null name or value is printed as the text "null".
        return name + "=" + value;
    }
}
