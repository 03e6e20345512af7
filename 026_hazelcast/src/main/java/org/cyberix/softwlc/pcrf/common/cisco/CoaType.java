package org.cyberix.softwlc.pcrf.common.cisco;

/** Who asked for a CoA: a subscriber's own session (PERSONAL) or the BRAS-wide REST calls. */
public enum CoaType {
    PERSONAL, BRAS
}
