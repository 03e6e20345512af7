/*
 * Lists the two allowed page states, enabled and hidden.
 */
package org.cyberix.softwlc.pcrf.vertx.web;

public enum PcrfAllowedPageType {

    enabled,
    hidden;

}
