package org.cyberix.softwlc.pcrf.vertx.radius.coa;

/** Time filters of the CoA log query: the queued date range. */
public enum CoaFilter {
    queued_start, queued_finish
}
