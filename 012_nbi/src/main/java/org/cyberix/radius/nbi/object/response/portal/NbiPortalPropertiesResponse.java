/*
 * Returns one portal's name, domain and PortalEditProperties settings together with the inherited
 * result code and detail. The constructors set only the code and detail; name, domain and
 * properties are filled through setters, so a result built from an ErrorCode carries just the
 * failure.
 */
package org.cyberix.radius.nbi.object.response.portal;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.service.elvis.data.portals.PortalEditProperties;

/**
 * Result code with a portal: its name, domain and settings.
 */
public class NbiPortalPropertiesResponse extends NbiResponse {
    private String name;
    private String domain;
    /**
     * Kept by reference, so changes made to the PortalEditProperties object after setProperties
     * show in this response.
     */
    private PortalEditProperties properties;

    public NbiPortalPropertiesResponse() {
    }

    public NbiPortalPropertiesResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiPortalPropertiesResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public PortalEditProperties getProperties() {
        return properties;
    }

    public void setProperties(PortalEditProperties properties) {
        this.properties = properties;
    }
}
