/*
 * Carries a result code and detail together with a list of PCRF scripts.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with PCRF scripts.
 */
public class NbiPCRFScriptArrayResponse extends NbiResponse {
    private NbiPCRFScriptArray scripts;

    public NbiPCRFScriptArrayResponse() {
    }

    /**
     * Copies the code and detail of another response and leaves the scripts null.
     */
    public NbiPCRFScriptArrayResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiPCRFScriptArrayResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiPCRFScriptArray getScripts() {
        return scripts;
    }

    public void setScripts(NbiPCRFScriptArray scripts) {
        this.scripts = scripts;
    }
}
