package org.cyberix.radius.nbi.object.response;

import java.util.List;

/**
 * A tariff with the portals it is offered on.
 */
public class NbiSingleTariffWithPortals extends NbiSingleTariff {
    private List<String> portals;

    public NbiSingleTariffWithPortals() {
    }

    public List<String> getPortals() {
        return portals;
    }

    public void setPortals(List<String> portals) {
        this.portals = portals;
    }
}
