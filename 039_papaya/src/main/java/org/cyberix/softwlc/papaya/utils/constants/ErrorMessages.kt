/*
 * Holds shared message texts and two code values, all kept as compile-time String constants.
 */
package org.cyberix.softwlc.papaya.utils.constants

object ErrorMessages {
    const val EMPTY_RESPONSE_BODY = "Empty response body"
    const val CONFIGURATION_LINK_NOT_FOUND = "There is no openid-configuration link in a provider"
    const val NOT_FOUND_IN_CACHE = "not found in cache"
    const val FORBIDDEN_CODE = "5135"
    const val LIMIT_REACHED_CODE = "5136"
}
