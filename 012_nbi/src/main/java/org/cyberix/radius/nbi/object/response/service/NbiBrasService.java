/*
 * Describes one BRAS service by name and domain with its attributes in an NbiAttrArray;
 * NbiCodeServicesHashResponse nests these as an array. All fields start null and are set only
 * through setters.
 */
package org.cyberix.radius.nbi.object.response.service;

import org.cyberix.radius.nbi.object.response.NbiAttrArray;

/**
 * A BRAS service (table service): its name, domain and attributes.
 */
public class NbiBrasService {
    private String name;
    private String domain;
    private NbiAttrArray attributes;

    public NbiBrasService() {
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

    public NbiAttrArray getAttributes() {
        return attributes;
    }

    public void setAttributes(NbiAttrArray attributes) {
        this.attributes = attributes;
    }
}
