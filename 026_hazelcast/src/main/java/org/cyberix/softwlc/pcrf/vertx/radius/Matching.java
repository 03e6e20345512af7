package org.cyberix.softwlc.pcrf.vertx.radius;

/** A request value that a rule's regular expression is matched against. */
public interface Matching {
    boolean matches(String regex);
}
