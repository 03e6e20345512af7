package org.cyberix.radius.nbi.commander.ems;

/**
 * Skeleton of the base of the geo object commands (issue nbi-ems): for now only the names of the
 * parameters of their requests, which EmsGeoStorage reads.
 */
public class CommonGeoObjectCmd {

    public enum MorePars {
        available, domain, esrmode, lonn, ott, range, status, types
    }
}
