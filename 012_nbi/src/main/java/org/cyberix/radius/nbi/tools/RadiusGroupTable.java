package org.cyberix.radius.nbi.tools;

/**
 * Group (tariff) attribute tables of the radius database, with their name and domain columns.
 */
public enum RadiusGroupTable {
    radgroupcheck, radgroupreply;

    public String getName() {
        return "groupname";
    }

    public String getDomain() {
        return "domain";
    }
}
