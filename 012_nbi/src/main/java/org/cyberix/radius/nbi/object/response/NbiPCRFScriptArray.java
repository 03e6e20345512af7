/*
 * Wraps an array of PCRF scripts under the element name "parameter".
 */
package org.cyberix.radius.nbi.object.response;

/**
 * An array of PCRF scripts.
 */
public class NbiPCRFScriptArray {
    private NbiPCRFScript[] parameter;

    public NbiPCRFScriptArray() {
    }

    public NbiPCRFScript[] getParameter() {
        return parameter;
    }

    public void setParameter(NbiPCRFScript[] parameter) {
        this.parameter = parameter;
    }
}
