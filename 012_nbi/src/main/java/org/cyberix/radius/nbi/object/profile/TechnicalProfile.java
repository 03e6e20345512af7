/*
 * Holds one initialization rule. Name, domain and device type are fixed by the constructor and
 * have no setters; id, description and params are filled in afterwards.
 */
package org.cyberix.radius.nbi.object.profile;

import java.util.List;
import org.cyberix.radius.nbi.object.StringPair;

/**
 * An initialization rule (technical profile) of access points (table INIT_RULES): name, domain and device
 * type, with its parameters (INIT_RULE_PARAMS).
 */
public class TechnicalProfile {
    /**
     * Primitive long, so a profile not yet given an id reads 0.
     */
    private long id;
    private String name;
    private String domain;
    private String devType;
    private String descr;
    /**
     * The list is stored as given, not copied, and stays null until setParams is called.
     */
    private List<StringPair> params;

    public TechnicalProfile(String name, String domain, String devType) {
        this.name = name;
        this.domain = domain;
        this.devType = devType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getDomain() {
        return domain;
    }

    public String getDevType() {
        return devType;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public List<StringPair> getParams() {
        return params;
    }

    public void setParams(List<StringPair> params) {
        this.params = params;
    }
}
