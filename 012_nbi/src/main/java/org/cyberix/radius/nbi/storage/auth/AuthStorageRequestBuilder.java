package org.cyberix.radius.nbi.storage.auth;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.db.dsl.DSL;
import org.cyberix.radius.nbi.object.OrderLimitCause;
import org.cyberix.radius.nbi.service.NbiCons;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.DomainUtils;

/**
 * Builds the SQL text that lists (or counts) the users of the auth service: users are the names
 * with a Cleartext-Password in radcheck, restricted to the caller's domains (Cyberix-Domain in
 * radreply) and to the optional role, domain and name filters. Values are quoted into the text,
 * since the caller runs it as a plain statement.
 */
public final class AuthStorageRequestBuilder {
    private final boolean count;
    private final UserDetails userDetails;
    private String roleFilter;
    private String domainFilter;
    private String usernameFilter;
    private OrderLimitCause orderLimit;

    private AuthStorageRequestBuilder(boolean count, UserDetails userDetails) {
        this.count = count;
        this.userDetails = userDetails;
    }

    public static AuthStorageRequestBuilder getAuthUserListRequestBuilder(UserDetails userDetails) {
        return new AuthStorageRequestBuilder(false, userDetails);
    }

    public static AuthStorageRequestBuilder getAuthUserCountRequestBuilder(UserDetails userDetails) {
        return new AuthStorageRequestBuilder(true, userDetails);
    }

    public AuthStorageRequestBuilder withRoleFilter(String roleFilter) {
        this.roleFilter = roleFilter;
        return this;
    }

    /** A domain; with a leading dot its subdomains too. */
    public AuthStorageRequestBuilder withDomainFilter(String domainFilter) {
        this.domainFilter = domainFilter;
        return this;
    }

    /** A part of the user name. */
    public AuthStorageRequestBuilder withUsernameFilter(String usernameFilter) {
        this.usernameFilter = usernameFilter;
        return this;
    }

    public AuthStorageRequestBuilder withOrderLimit(OrderLimitCause orderLimit) {
        this.orderLimit = orderLimit;
        return this;
    }

    private static String domainExists(String clause) {
        return " AND EXISTS (SELECT 1 FROM radreply AS d WHERE d.username = u.username AND d.attribute = '"
                + NbiCons.RAD_ATTR_CYBERIX_DOMAIN + "' AND " + clause + ")";
    }

    public String build() {
        StringBuilder sql = new StringBuilder(count ? "SELECT COUNT(DISTINCT u.username)" : "SELECT DISTINCT u.username")
                .append(" FROM radcheck AS u");
        if (roleFilter != null && !roleFilter.isEmpty()) {
            sql.append(" JOIN radusergroup AS g ON g.username = u.username AND g.groupname = ")
                    .append(DSL.quote(roleFilter));
        }
        sql.append(" WHERE u.attribute = 'Cleartext-Password'");
        if (usernameFilter != null && !usernameFilter.isEmpty()) {
            sql.append(" AND u.username LIKE ").append(DSL.quote("%" + CommonUtils.escapeLike(usernameFilter) + "%"));
        }
        if (domainFilter != null && !domainFilter.isEmpty()) {
            sql.append(domainExists(DomainUtils.getNestedDomainClause(domainFilter, "d", "value", false)));
        }
        if (userDetails != null && !userDetails.isSuperuser()) {
            sql.append(domainExists(DomainUtils.getDomainClause("d", "value", userDetails.getDomains())));
        }
        if (!count) {
            sql.append(orderLimit != null ? orderLimit.getSqlOrderLimit("u.username") : " ORDER BY u.username");
        }
        return sql.toString();
    }
}
