package org.cyberix.radius.nbi.commander.ems;

/**
 * Skeleton of the geo object list command (issue nbi-ems): for now only the names of the
 * parameters of its request, which EmsGeoStorage reads.
 */
public class GetGeoObjectsListCmd {

    public enum MorePars {
        available, limit, offset, orderFields, orderType, status, types, esrmode, ott, macList
    }
}
