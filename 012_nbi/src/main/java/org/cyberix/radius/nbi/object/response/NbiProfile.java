/*
 * Builds the form in which an initialization rule is returned. Its main constructor copies a
 * TechnicalProfile field by field and turns the profile's parameter list into an array of
 * NbiParameter.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.profile.TechnicalProfile;

/**
 * An initialization rule as the service returns it: name, domain, device type, description and
 * parameters.
 */
public class NbiProfile {
    private String name;
    private String domain;
    private String devType;
    private String descr;
    private NbiParameter[] params;

    public NbiProfile() {
    }

    /**
     * Copies the name, domain, device type and description directly from the profile.
     */
    public NbiProfile(TechnicalProfile profile) {
        name = profile.getName();
        domain = profile.getDomain();
        devType = profile.getDevType();
        descr = profile.getDescr();
        // When the profile has no parameter list, params stays null rather than becoming an empty
        // array.
        if (profile.getParams() != null) {
            // Maps each profile parameter to a name and value pair, taking the name from paramOne
            // and the value from paramTwo, and keeps the list order. For example, a parameter (x,
            // 5) becomes "x=5".
            params = profile.getParams().stream().map(p -> new NbiParameter(p.getParamOne(), p.getParamTwo()))
                    .toArray(NbiParameter[]::new);
        }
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

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public NbiParameter[] getParams() {
        return params;
    }

    public void setParams(NbiParameter[] params) {
        this.params = params;
    }
}
