/*
 * Describes one NAS entry as a plain bean: its id, IP address, name, secret, description, domain
 * and EMS name, plus its extra parameters.
 */
package org.cyberix.radius.nbi.object.response;

/**
 * A NAS (access point or controller) of the radius nas table with its parameters (nas_props).
 */
public class NbiNas {
    /**
     * Integer rather than int, so an entry without an id stays null instead of becoming 0.
     */
    private Integer id;
    private String ip;
    private String name;
    /**
     * Stored and returned exactly as given. Nothing in this class hides, trims or checks the
     * secret.
     */
    private String secret;
    private String descr;
    private String domain;
    private String emsName;
    /**
     * Named values that NbiParameterArray.toMap can turn into a map. If a name repeats, the later
     * value replaces the earlier one.
     */
    private NbiParameterArray params;

    public NbiNas() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getEmsName() {
        return emsName;
    }

    public void setEmsName(String emsName) {
        this.emsName = emsName;
    }

    public NbiParameterArray getParams() {
        return params;
    }

    public void setParams(NbiParameterArray params) {
        this.params = params;
    }
}
