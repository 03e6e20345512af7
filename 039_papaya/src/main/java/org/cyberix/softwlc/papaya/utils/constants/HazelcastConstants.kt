/*
 * Names used to fetch Hazelcast maps, since Hazelcast returns the same distributed map for the
 * same name.
 */
package org.cyberix.softwlc.papaya.utils.constants

object HazelcastConstants {
    const val OPEN_ID_AUTH_MAP_NAME: String = "openid-auth"
    const val OPEN_ID_OTP_AUTH_MAP_NAME: String = "openid-otp-auth"
    const val OPEN_ID_CONFIGURATION_MAP_NAME: String = "openid-configuration"
    const val DISCOVERY_MAP_NAME = "discovery"
}
