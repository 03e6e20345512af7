package org.cyberix.radius.nbi.object.ems.xml;

import javax.xml.bind.annotation.XmlRootElement;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with the addresses the EMS found for a geocoding request; also the form of the
 * EMS reply it is read from.
 */
@XmlRootElement(name = "response")
public class GeocodeResponse extends NbiResponse {
    private GeoAddress[] address;

    public GeocodeResponse() {
    }

    public GeocodeResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public GeocodeResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public GeoAddress[] getAddress() {
        return address;
    }

    public void setAddress(GeoAddress[] address) {
        this.address = address;
    }
}
