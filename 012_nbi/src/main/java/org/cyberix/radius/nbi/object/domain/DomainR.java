/*
 * Holds either a found domain or an error response; the public constructors add a new NbiResponse
 * unless a response is passed in.
 */
package org.cyberix.radius.nbi.object.domain;

import org.cyberix.radius.nbi.object.Domain;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result of a domain check: the domain found, or the error response.
 */
public class DomainR {
    private final Domain domain;
    private final NbiResponse response;

    public DomainR() {
        this(null, new NbiResponse());
    }

    public DomainR(Domain domain) {
        this(domain, new NbiResponse());
    }

    public DomainR(NbiResponse response) {
        this(null, response);
    }

    /**
     * Every public constructor delegates here; both fields are final, so a result can't change
     * after it is built.
     */
    private DomainR(Domain domain, NbiResponse response) {
        this.domain = domain;
        this.response = response;
    }

    public Domain getDomain() {
        return domain;
    }

    public NbiResponse getResponse() {
        return response;
    }
}
