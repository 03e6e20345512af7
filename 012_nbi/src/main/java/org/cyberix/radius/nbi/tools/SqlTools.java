/*
 * Builds the WHERE part of user queries on the radstat table as a SqlFilter.
 * constructRadstatUserQueryWhereClause lays down the base: the role's domain clause from
 * DomainUtils, an optional domain restriction and an optional category list.
 * constructRadstatUserWhereQueryWithFieldFilters starts from that base and adds one condition per
 * non-null field of an NbiRadiusUserFilter. The userdomain column is compared in reversed form, so
 * domain inputs are reversed in Java or by REVERSE() in SQL before matching.
 */
package org.cyberix.radius.nbi.tools;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.db.SqlFilter;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.response.radiusUser.NbiRadiusUserFilter;
import org.cyberix.radius.nbi.storage.Radstat;

public class SqlTools {
    /**
     * The valid-until range works in whole days. The start bound uses >= ?, while the end bound
     * uses < DATE_ADD(?, INTERVAL 1 DAY), so an end of day D admits values up to, but not
     * including, the start of day D+1, making the end day inclusive.
     */
    private static final String VALID_UNTIL_START_COMPARISON_OPERATOR = ">=";
    private static final String VALID_UNTIL_START_DATE_EXPRESSION = "?";
    private static final String VALID_UNTIL_END_COMPARISON_OPERATOR = "<";
    private static final String VALID_UNTIL_END_DATE_EXPRESSION = "DATE_ADD(?, INTERVAL 1 DAY)";

    /**
     * Создает часть WHERE для SQL запроса выборки пользователей.
     * @param domain Поиск только по указанному домену
     * @param role UserDetails
     * @param categories DB categories
     * @param fieldFilters дополнительные фильтры по полям пользователя
     * @return SqlFilter
     */
    public static SqlFilter constructRadstatUserWhereQueryWithFieldFilters(String domain, UserDetails role, String[] categories, NbiRadiusUserFilter fieldFilters) {
        // Base conditions come first, and field filters are put onto the same SqlFilter, one per
        // non-null getter; a null fieldFilters returns the base unchanged.
        SqlFilter filter = constructRadstatUserQueryWhereClause(domain, role, categories);
        Log.db.debug(() -> "Field filters: " + fieldFilters);
        if (fieldFilters != null) {
            // One search string is tried against user name, family and the domain in written
            // order; REVERSE undoes the reversed storage of userdomain.
            if (fieldFilters.getSearchString() != null) {
                filter.putMultipleStringCondition(fieldFilters.getSearchString(),
                        Radstat.username.name(),
                        Radstat.family.name(),
                        "REVERSE(" + Radstat.userdomain.name() + ")");
            }
            if (fieldFilters.getUserName() != null) {
                filter.putStringCondition(Radstat.username.name(), fieldFilters.getUserName());
            }
            if (fieldFilters.getDomain() != null) {
                // The domain is reversed to match the stored form, e.g. example.com is compared as
                // moc.elpmaxe.
                filter.putStringCondition(Radstat.userdomain.name(), StringUtils.reverse(fieldFilters.getDomain()));
            }
            if (fieldFilters.getBrowser() != null) {
                filter.putStringCondition(Radstat.dev_browser.name(), fieldFilters.getBrowser());
            }
            if (fieldFilters.getOs() != null) {
                filter.putStringCondition(Radstat.dev_os.name(), fieldFilters.getOs());
            }
            if (fieldFilters.getPhoneNumber() != null) {
                filter.putStringCondition(Radstat.phone.name(), fieldFilters.getPhoneNumber());
            }
            if (fieldFilters.getSsidName() != null) {
                filter.putStringCondition(Radstat.ssid.name(), fieldFilters.getSsidName());
            }
            if (fieldFilters.getVendor() != null) {
                filter.putStringCondition(Radstat.dev_vendor.name(), fieldFilters.getVendor());
            }
            // Boolean filters go through putBoolCondition and dev_type through putIntCondition;
            // the ones above are string conditions.
            if (fieldFilters.getAdvertisingAgreement() != null) {
                filter.putBoolCondition(Radstat.advertising.name(), fieldFilters.getAdvertisingAgreement());
            }
            if (fieldFilters.getBlocked() != null) {
                filter.putBoolCondition(Radstat.deactivated.name(), fieldFilters.getBlocked());
            }
            if (fieldFilters.getDevType() != null) {
                filter.putIntCondition(Radstat.dev_type.name(), fieldFilters.getDevType());
            }
            if (fieldFilters.getCreateDateStart() != null) {
                // Create and update dates take separate from and end bounds, each added only when
                // given, so a range may be open on either side.
                filter.putFromDateCondition(Radstat.create_date.name(), fieldFilters.getCreateDateStart());
            }
            if (fieldFilters.getCreateDateEnd() != null) {
                filter.putEndDateCondition(Radstat.create_date.name(), fieldFilters.getCreateDateEnd());
            }
            if (fieldFilters.getUpdateDateStart() != null) {
                filter.putFromDateCondition(Radstat.user_update_date.name(), fieldFilters.getUpdateDateStart());
            }
            if (fieldFilters.getUpdateDateEnd() != null) {
                filter.putEndDateCondition(Radstat.user_update_date.name(), fieldFilters.getUpdateDateEnd());
            }
            if (fieldFilters.getValidUntilStart() != null) {
                // Valid-until is not a column: putCalculatedDateCondition gets create_date and
                // validity_period together with the operator and bound expression defined above.
                filter.putCalculatedDateCondition(Radstat.create_date.name(),
                        Radstat.validity_period.name(),
                        VALID_UNTIL_START_COMPARISON_OPERATOR,
                        VALID_UNTIL_START_DATE_EXPRESSION,
                        fieldFilters.getValidUntilStart());
            }
            if (fieldFilters.getValidUntilEnd() != null) {
                filter.putCalculatedDateCondition(Radstat.create_date.name(),
                        Radstat.validity_period.name(),
                        VALID_UNTIL_END_COMPARISON_OPERATOR,
                        VALID_UNTIL_END_DATE_EXPRESSION,
                        fieldFilters.getValidUntilEnd());
            }
        }
        Log.db.debug(() -> "Result filter WHERE: " + filter.getWhereClause());
        return filter;
    }

    /**
     * Создает часть WHERE для SQL запроса выборки пользователей.
     * @param domain Поиск только по указанному домену
     * @param role UserDetails
     * @param categories DB categories
     * @return SqlFilter
     */
    public static SqlFilter constructRadstatUserQueryWhereClause(String domain, UserDetails role, String[] categories) {
        // Called with a null domain, this puts the role's restriction on every filter before any
        // other condition.
        SqlFilter filter = new SqlFilter();
        filter.put(DomainUtils.getReverseDomainClause(null, Radstat.userdomain.name(), role));

        if (domain != null) {
            // A leading dot matches the domain itself or any subdomain. For example, .sub.org
            // reverses to gro.bus.; cutting the last character gives the exact match gro.bus. The
            // LIKE pattern gro.bus.%, built after CommonUtils.escapeLike, matches a.sub.org,
            // stored as gro.bus.a.
            if (domain.startsWith(".")) {
                String reverseDomain = StringUtils.reverse(domain);
                filter.put(" ( " + Radstat.userdomain.name() + "= ? OR " +
                                Radstat.userdomain.name() + " LIKE ? ) ",
                        reverseDomain.substring(0, reverseDomain.length() - 1),
                        CommonUtils.escapeLike(reverseDomain) + "%");
            } else {
                // Without a leading dot the domain must match exactly, with MySQL reversing the
                // bound value.
                filter.put(Radstat.userdomain.name() + " = REVERSE(?) ", domain);
            }
        }
        // Builds one category = ? per element, joined by OR and bound with the array in order,
        // e.g. two categories give category = ? OR category = ?; a null or empty array adds
        // nothing.
        if (categories != null && categories.length > 0) {
            var categoryWhere = Arrays.stream(categories)
                    .map(cat -> Radstat.category.name() + " = ?")
                    .collect(Collectors.joining(" OR "));
            filter.put(categoryWhere, categories);
        }
        Log.db.debug(() -> "Result filter WHERE: " + filter.getWhereClause());
        return filter;
    }


}
