package org.cyberix.radius.nbi.object.response;

/**
 * Result code with a message (the version of the service).
 */
public class NbiCodeMessageResponse extends NbiResponse {
    private String response;

    public NbiCodeMessageResponse() {
    }

    public NbiCodeMessageResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
