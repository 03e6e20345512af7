/*
 * Lists accounting status kinds, each paired with a numeric code.
 */
package org.cyberix.softwlc.mcd.common

enum class AcctStatus(val code: Int) {
    START(1),
    STOP(2),
    INTERIM(3)
}
