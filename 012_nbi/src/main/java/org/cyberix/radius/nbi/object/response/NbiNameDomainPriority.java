/*
 * Holds one group link as a plain bean: its name, its domain and an int priority.
 */
package org.cyberix.radius.nbi.object.response;

/**
 * A radusergroup link: group (tariff) name, its domain and priority.
 */
public class NbiNameDomainPriority {
    private String name;
    private String domain;
    /**
     * A primitive int, so a link built with the no-arg constructor, or one whose priority is never
     * set, has priority 0 rather than null.
     */
    private int priority;

    public NbiNameDomainPriority() {
    }

    public NbiNameDomainPriority(String name, String domain, int priority) {
        this.name = name;
        this.domain = domain;
        this.priority = priority;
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

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
