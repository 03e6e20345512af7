package org.cyberix.radius.nbi.object.response;

/**
 * A name within a domain (user, SSID ...), as sent and returned by the service.
 */
public class NbiNameDomain {
    private String name;
    private String domain;

    public NbiNameDomain() {
    }

    public NbiNameDomain(String name, String domain) {
        this.name = name;
        this.domain = domain;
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

    @Override
    public String toString() {
        return name + "@" + domain;
    }

    /** Equal name and domain: SSIDStorage keeps SSIDs found through several links once. */
    @Override
    public boolean equals(Object o) {
        return o instanceof NbiNameDomain && java.util.Objects.equals(name, ((NbiNameDomain) o).name)
                && java.util.Objects.equals(domain, ((NbiNameDomain) o).domain);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(name, domain);
    }
}
