/*
 * Carries a DynamicTunnelsStation array inside an NbiResponse result. No constructor takes the
 * stations, so a successful result is built with the no-argument constructor and then setStations.
 * Both error constructors leave stations null.
 */
package org.cyberix.radius.nbi.object.response.tunnel;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with the dynamic tunnel stations of an ESR.
 */
public class DynamicTunnelsStationsResponse extends NbiResponse {
    private DynamicTunnelsStation[] stations;

    public DynamicTunnelsStationsResponse() {
    }

    public DynamicTunnelsStationsResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public DynamicTunnelsStationsResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public DynamicTunnelsStation[] getStations() {
        return stations;
    }

    public void setStations(DynamicTunnelsStation[] stations) {
        this.stations = stations;
    }
}
