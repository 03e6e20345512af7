/*
 * Names one domain for a list filter; the boolean defaults to false, so subdomains are left out
 * unless it is set.
 */
package org.cyberix.radius.nbi.object.ems.aplist;

/**
 * A domain of a list filter; nested also takes its subdomains.
 */
public class NbiDomainFilter {
    private String name;
    private boolean nested;

    public NbiDomainFilter() {
    }

    /**
     * Builds a filter in one step, as an alternative to the no-argument constructor followed by
     * the setters.
     */
    public NbiDomainFilter(String name, boolean nested) {
        this.name = name;
        this.nested = nested;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isNested() {
        return nested;
    }

    public void setNested(boolean nested) {
        this.nested = nested;
    }
}
