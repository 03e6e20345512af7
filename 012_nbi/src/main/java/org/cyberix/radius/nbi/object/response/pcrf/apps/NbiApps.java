/*
 * Groups a name and a domain with an NbiSetAppsList, so the application names sit one level down,
 * under apps and then app, rather than directly in this bean.
 */
package org.cyberix.radius.nbi.object.response.pcrf.apps;

/**
 * An apps list of the PCRF: its name, domain and applications.
 */
public class NbiApps {
    private String name;
    private String domain;
    private NbiSetAppsList apps;

    public NbiApps() {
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

    public NbiSetAppsList getApps() {
        return apps;
    }

    public void setApps(NbiSetAppsList apps) {
        this.apps = apps;
    }
}
