/*
 * Pairs the result code and detail of NbiResponse with an array of process ids.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with the ids of the EMS processes a request started (see GetAsyncProcessStatus).
 */
public class NbiCodeAsyncTasksResponse extends NbiResponse {
    private int[] processId;

    public NbiCodeAsyncTasksResponse() {
    }

    /**
     * Sets only the ids, and keeps the array by reference rather than copying it; code and detail
     * come from the parent's no-argument constructor.
     */
    public NbiCodeAsyncTasksResponse(int[] processId) {
        this.processId = processId;
    }

    public NbiCodeAsyncTasksResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiCodeAsyncTasksResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public int[] getProcessId() {
        return processId;
    }

    public void setProcessId(int[] processId) {
        this.processId = processId;
    }
}
