package org.cyberix.softwlc.notification.stats;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * A domain of the tree. Clients name it the dotted way, leaf first ("hotel.spb.root"); it is
 * stored as a path from the root ("root/spb/hotel"), so a nested match is a prefix match.
 */
public final class Domain {

    /**
     * Stands for "no domain given"; a nested filter on it matches everything.
     */
    public static final Domain NO_DOMAIN = new Domain("");

    private static final String PATH_SEPARATOR = "/";
    private static final String DOT = ".";

    private final String value;

    /**
     * @param value the stored (path) form
     */
    public Domain(String value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    /**
     * @param domainString dotted form, leaf first
     * @return the domain, or null for null
     */
    @Nullable
    public static Domain fromDomainString(@Nullable String domainString) {
        if (domainString == null) {
            return null;
        }
        return new Domain(String.join(PATH_SEPARATOR, reversedLabels(domainString, DOT)));
    }

    /**
     * @return the stored (path) form
     */
    public String value() {
        return value;
    }

    /**
     * @return the dotted form, leaf first
     */
    public String toDomainString() {
        return String.join(DOT, reversedLabels(value, PATH_SEPARATOR));
    }

    private static List<String> reversedLabels(String text, String separator) {
        List<String> labels = Arrays.asList(text.split(Pattern.quote(separator), -1));
        Collections.reverse(labels);
        return labels;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Domain && value.equals(((Domain) o).value));
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return toDomainString();
    }
}
