package org.cyberix.radius.nbi.object.ott;

/**
 * Columns of an OTT link (table xauth) that are not its parameters.
 */
public enum OttLinkStructure {
    mac, esr_ip
}
