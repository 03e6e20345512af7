/*
 * Renders an HTTP client request as one log line, never failing on a URI it cannot build.
 */
package org.cyberix.radius.nbi.tools;

import java.util.Arrays;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Printable forms of objects for the logs.
 */
public final class DumpTools {

    private DumpTools() {
    }

    /** Method name, URI, headers and, for a POST, its parameters. */
    public static String printHttpMethod(HttpMethod method) {
        if (method == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(method.getName()).append(' ');
        try {
            sb.append(method.getURI());
        } catch (URIException e) {
            sb.append(method.getPath());
        }
        // Each header's text ends in CRLF, removed so the entry stays on one line.
        sb.append(" headers ").append(Arrays.toString(method.getRequestHeaders()).replace("\r\n", ""));
        if (method instanceof PostMethod) {
            sb.append(" params ").append(Arrays.toString(((PostMethod) method).getParameters()));
        }
        return sb.toString();
    }
}
