/*
 * Carries the code and detail inherited from NbiResponse together with an EMS process id and its
 * status; each constructor fills either the process fields or the inherited code and detail.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with the state of an EMS process (GetAsyncProcessStatus).
 */
public class AsyncProcessResponse extends NbiResponse {
    private int processId;
    private String status;

    public AsyncProcessResponse() {
    }

    public AsyncProcessResponse(int processId, String status) {
        this.processId = processId;
        this.status = status;
    }

    /**
     * Copies only the code and detail, leaving processId at 0 and status null until the setters
     * are called.
     */
    public AsyncProcessResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public AsyncProcessResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public int getProcessId() {
        return processId;
    }

    public void setProcessId(int processId) {
        this.processId = processId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
