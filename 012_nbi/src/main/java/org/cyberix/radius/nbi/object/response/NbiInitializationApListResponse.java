package org.cyberix.radius.nbi.object.response;

import javax.xml.bind.annotation.XmlRootElement;
import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with the initialization AP list of the EMS: one page and the total found; also
 * the form of the EMS reply it is read from.
 */
@XmlRootElement(name = "response")
public class NbiInitializationApListResponse extends NbiResponse {
    private NbiInitializationAp[] ap;
    private int total;

    public NbiInitializationApListResponse() {
    }

    public NbiInitializationApListResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiInitializationApListResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiInitializationAp[] getAp() {
        return ap;
    }

    public void setAp(NbiInitializationAp[] ap) {
        this.ap = ap;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
