/*
 * Normalizes MAC addresses taken from usernames. A 12-character username is split into six
 * lowercase pairs joined by colons. For example, "AABBCCDDEEFF" becomes "aa:bb:cc:dd:ee:ff", which
 * is kept only if MacUtils accepts it. getValidMacForAccountUsername then swaps colons or dashes
 * for dashes and uppercases, giving "AA-BB-CC-DD-EE-FF".
 */
package org.cyberix.softwlc.pcrf.vertx.radius.utils

import java.util.Locale
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils

object MacUtilities {
    private val macSplitRegex = Regex("[:-]")
    private const val macAccountSplitCharacter = "-"

    fun getValidMacFromCiscoUsername(username: String?): String? {
        username ?: return null

        // Input that is already valid is returned unchanged, so its case and separators are not
        // normalized.
        if (MacUtils.isValidMac(username)) {
            return username
        }

        if (username.length == 12) {
            val maybeValidMac = "${username.substring(0, 2).lowercase(Locale.getDefault())}:" +
                    "${username.substring(2, 4).lowercase(Locale.getDefault())}:" +
                    "${username.substring(4, 6).lowercase(Locale.getDefault())}:" +
                    "${username.substring(6, 8).lowercase(Locale.getDefault())}:" +
                    "${username.substring(8, 10).lowercase(Locale.getDefault())}:" +
                    username.substring(10, 12).lowercase(Locale.getDefault())


            return if (MacUtils.isValidMac(maybeValidMac)) {
                maybeValidMac
            } else {
                null
            }
        }

        // Null is returned for any other length, or for a 12-character string that still fails
        // validation.
        return null
    }

    fun getValidMacForAccountUsername(validMac: String?): String? {
        return validMac
            ?.replace(macSplitRegex, macAccountSplitCharacter)
            ?.uppercase(Locale.getDefault())
    }
}
