package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with the ids of the EMS tasks that (de)synchronize an SSID with its NAS.
 */
public class NbiTaskIdListResponse extends NbiResponse {
    private int[] taskId;

    public NbiTaskIdListResponse() {
    }

    public NbiTaskIdListResponse(int[] taskId) {
        this.taskId = taskId;
    }

    public NbiTaskIdListResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiTaskIdListResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public int[] getTaskId() {
        return taskId;
    }

    public void setTaskId(int[] taskId) {
        this.taskId = taskId;
    }
}
