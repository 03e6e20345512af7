/*
 * Identifies which side reported a CSV row: AP, SA or EMS.
 */
package org.cyberix.softwlc.ott.activator.report

enum class ErrorReporter {
    AP,
    SA,
    EMS
}
