package org.cyberix.radius.nbi.object;

/**
 * Names of the domain parameters (DOMAIN_PARAMS.param_name) a domain may carry.
 */
public enum DomainProperty {
    domain_type, users_limit, profile_id, time_zone, hotel_id, region_id, personal_account
}
