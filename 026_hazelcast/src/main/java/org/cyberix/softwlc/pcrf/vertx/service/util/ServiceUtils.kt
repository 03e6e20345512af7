/*
 * Builds dotted quota field keys and SQL text for user, group and service lookups.
 */
package org.cyberix.softwlc.pcrf.vertx.service.util

class ServiceUtils {
    companion object {
        fun getQuotaField(serviceList: String, name: String, quota: String): String {
            // For example, ("svc", "basic", "daily") yields svc.basic.daily; the two-argument
            // overload omits the last segment.
            return serviceList + "." + name + "." + quota
        }

        fun getQuotaField(serviceList: String, name: String): String {
            return serviceList + "." + name
        }

        fun getSqlPredicateF(userName: String, userDomain: String): String {
            // Values are embedded as quoted literals with single quotes doubled, so a userName of
            // O'Neil becomes 'O''Neil'.
            return "name = '" + quoteLiteral(userName) + "' AND domain = '" + quoteLiteral(userDomain) + "'"
        }

        private fun quoteLiteral(value: String): String {
            return value.replace("'", "''")
        }

        fun getGroupRequest(groupName: String, groupDomain: String, radUserGroup: String, userName: String, userDomain: String): String {
            // The arguments are interpolated as table and column names, while the user and domain
            // values stay as ? placeholders for the caller to bind in that order.
            return "select $groupName,$groupDomain from $radUserGroup where $userName = ? and $userDomain = ? limit 1"
        }

        fun getServiceRequest(valueName: String, table: String, column: String, domainName: String, attributeName: String): String {
            return "select $valueName from $table where $column = ? and $domainName = ? and $attributeName = ?"
        }
    }
}
