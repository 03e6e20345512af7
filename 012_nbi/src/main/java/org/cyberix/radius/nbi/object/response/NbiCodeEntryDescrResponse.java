/*
 * Pairs the inherited result code and detail with an array of NbiEntryDescr items, each an entry
 * string and its description.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with entries and their descriptions.
 */
public class NbiCodeEntryDescrResponse extends NbiResponse {
    private NbiEntryDescr[] response;

    public NbiCodeEntryDescrResponse() {
    }

    public NbiCodeEntryDescrResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodeEntryDescrResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    /**
     * Sets only the array and does not copy it; code and detail come from the parent's no-argument
     * constructor.
     */
    public NbiCodeEntryDescrResponse(NbiEntryDescr[] response) {
        this.response = response;
    }

    public NbiEntryDescr[] getResponse() {
        return response;
    }

    public void setResponse(NbiEntryDescr[] response) {
        this.response = response;
    }
}
