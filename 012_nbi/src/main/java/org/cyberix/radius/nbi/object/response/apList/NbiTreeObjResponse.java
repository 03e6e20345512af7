/*
 * Wraps an NbiTreeObj array with the inherited result code; no constructor takes the payload, so
 * it is set only through setTreeObj.
 */
package org.cyberix.radius.nbi.object.response.apList;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with the objects of an EMS tree node.
 */
public class NbiTreeObjResponse extends NbiResponse {
    private NbiTreeObj[] treeObj;

    public NbiTreeObjResponse() {
    }

    /**
     * Carries over code and detail only; treeObj stays null.
     */
    public NbiTreeObjResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiTreeObjResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiTreeObj[] getTreeObj() {
        return treeObj;
    }

    public void setTreeObj(NbiTreeObj[] treeObj) {
        this.treeObj = treeObj;
    }
}
