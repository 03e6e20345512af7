package org.cyberix.radius.nbi.storage.pcrf.filters;

import java.util.Arrays;
import java.util.Optional;

/**
 * Kinds of the content of a URL filter (filter_content.content_type).
 */
public enum FilterContentType {
    urls, regexps, ipmasks, tcpipmasks;

    public static Optional<FilterContentType> findByName(String name) {
        return Arrays.stream(values()).filter(type -> type.name().equals(name)).findFirst();
    }
}
