package org.cyberix.radius.nbi.object.ott;

/**
 * Filter parameters of the OTT link list that are not columns as named.
 */
public enum OttParameters {
    strict
}
