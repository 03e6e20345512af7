package org.cyberix.radius.nbi.object.ems.xml.kladr;

import javax.xml.bind.annotation.XmlRootElement;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ems.xml.GeoAddress;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with the addresses of a KLADR code; also the form of the EMS reply it is read
 * from.
 */
@XmlRootElement(name = "response")
public class GetAddressesListResponse extends NbiResponse {
    private GeoAddress[] address;

    public GetAddressesListResponse() {
    }

    public GetAddressesListResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public GetAddressesListResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public GeoAddress[] getAddress() {
        return address;
    }

    public void setAddress(GeoAddress[] address) {
        this.address = address;
    }
}
