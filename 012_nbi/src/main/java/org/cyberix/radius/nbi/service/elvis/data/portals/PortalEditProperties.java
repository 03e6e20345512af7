package org.cyberix.radius.nbi.service.elvis.data.portals;

import org.cyberix.radius.nbi.object.response.NbiParameter;

/**
 * The settings of a portal that the NBI reads and edits: one parameter per setting, named
 * MODULE.property (as RetrieveAvailablePortalParams lists them), its value JSON text.
 */
public class PortalEditProperties {
    private NbiParameter[] parameter;

    public PortalEditProperties() {
    }

    public PortalEditProperties(NbiParameter[] parameter) {
        this.parameter = parameter;
    }

    public NbiParameter[] getParameter() {
        return parameter;
    }

    public void setParameter(NbiParameter[] parameter) {
        this.parameter = parameter;
    }
}
