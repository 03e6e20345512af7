package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with the PCRF scripts and the change counter they belong to; no scripts when the caller already holds that counter.
 */
public class NbiPCRFScriptArrayHashResponse extends NbiResponse {
    private NbiPCRFScriptArray scripts;
    private Integer hash;

    public NbiPCRFScriptArrayHashResponse() {
    }

    public NbiPCRFScriptArrayHashResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiPCRFScriptArrayHashResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiPCRFScriptArray getScripts() {
        return scripts;
    }

    public void setScripts(NbiPCRFScriptArray scripts) {
        this.scripts = scripts;
    }

    public Integer getHash() {
        return hash;
    }

    public void setHash(Integer hash) {
        this.hash = hash;
    }
}
