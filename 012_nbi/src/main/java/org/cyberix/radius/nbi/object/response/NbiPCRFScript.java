/*
 * Holds one PCRF script as a plain bean: its title, its domain and its steps.
 */
package org.cyberix.radius.nbi.object.response;

/**
 * A PCRF script: title, domain and its steps.
 */
public class NbiPCRFScript {
    private String title;
    private String domain;
    /**
     * The steps are named values whose order is the order of the parameter array inside.
     */
    private NbiParameterArray steps;

    public NbiPCRFScript() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public NbiParameterArray getSteps() {
        return steps;
    }

    public void setSteps(NbiParameterArray steps) {
        this.steps = steps;
    }
}
