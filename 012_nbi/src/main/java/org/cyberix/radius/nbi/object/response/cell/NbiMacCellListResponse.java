/*
 * Adds an NbiMacCellItem array to the inherited result code. Failures keep macCellList null, and
 * successes fill it with setMacCellList, since no constructor takes it.
 */
package org.cyberix.radius.nbi.object.response.cell;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with a page of MAC cells.
 */
public class NbiMacCellListResponse extends NbiResponse {
    /**
     * Holds one page only; unlike NbiSsidArrayResponse, this class has no total field.
     */
    private NbiMacCellItem[] macCellList;

    public NbiMacCellListResponse() {
    }

    public NbiMacCellListResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiMacCellListResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiMacCellItem[] getMacCellList() {
        return macCellList;
    }

    public void setMacCellList(NbiMacCellItem[] macCellList) {
        this.macCellList = macCellList;
    }
}
