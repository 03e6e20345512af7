package org.cyberix.radius.nbi.object.response;

/**
 * Requests of the caller's address the service has processed since its start, and those that failed.
 */
public class NbiCodeClientStatistics extends NbiResponse {
    private String ip;
    private long processed;
    private long failed;

    public NbiCodeClientStatistics() {
    }

    public NbiCodeClientStatistics(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public long getProcessed() {
        return processed;
    }

    public void setProcessed(long processed) {
        this.processed = processed;
    }

    public long getFailed() {
        return failed;
    }

    public void setFailed(long failed) {
        this.failed = failed;
    }
}
