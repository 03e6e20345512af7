package org.cyberix.radius.nbi.object.tariff;

/**
 * Where a tariff attribute goes: the user's radcheck/radreply, the tariff group's
 * radgroupcheck/radgroupreply, the BRAS or the portal (TARIFF_PARAMS.param_type).
 */
public enum ParamType {
    check, reply, groupcheck, groupreply, bras, portal
}
