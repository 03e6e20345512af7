/*
 * Builds absolute URIs from a host, a path and optional query pairs with Apache URIBuilder. A
 * URISyntaxException is wrapped in NgwException, so callers handle a single exception type.
 */
package org.cyberix.softwlc.notification.service.tools;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.jetbrains.annotations.Nullable;

public final class UriTools {

    /**
     * Uses plain http with an explicit port. A null query list leaves the URI without a query
     * string.
     */
    public static URI buildUri(String host, int port, String path, @Nullable List<NameValuePair> queries) throws NgwException {
        URIBuilder uriBuilder = new URIBuilder()
                .setScheme("http")
                .setHost(host)
                .setPort(port)
                .setPath(path);

        if (queries != null)
            uriBuilder.setParameters(queries);

        URI uri;
        try {
            uri = uriBuilder.build();
        } catch (URISyntaxException e) {
            throw new NgwException(e);
        }
        return uri;
    }

    /**
     * Uses https and sets no port, so the scheme's default port applies. Queries are handled as in
     * buildUri.
     */
    public static URI buildUriWithoutPort(String host, String path, @Nullable List<NameValuePair> queries) throws NgwException {
        URIBuilder uriBuilder = new URIBuilder()
                .setScheme("https")
                .setHost(host)
                .setPath(path);

        if (queries != null)
            uriBuilder.setParameters(queries);

        URI uri;
        try {
            uri = uriBuilder.build();
        } catch (URISyntaxException e) {
            throw new NgwException(e);
        }

        return uri;
    }

    /**
     * Throws so that the class cannot be instantiated, even through reflection.
     */
    private UriTools() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
