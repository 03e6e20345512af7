/*
 * Possible outcomes, serialized by their lowercase constant names exactly as written.
 */
package org.cyberix.softwlc.papaya.portal.dto

enum class AuthenticationStatus {
    authenticated, failed
}
