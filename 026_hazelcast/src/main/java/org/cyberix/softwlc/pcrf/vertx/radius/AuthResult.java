package org.cyberix.softwlc.pcrf.vertx.radius;

/** Outcome of a rule check: go on, reject the request, or fail on an error. */
public enum AuthResult {
    contin, reject, fail
}
