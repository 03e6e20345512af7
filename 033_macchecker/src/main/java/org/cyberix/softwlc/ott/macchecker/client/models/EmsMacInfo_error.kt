package org.cyberix.softwlc.ott.macchecker.client.models

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor. Absent fields
 * stay null.
 */
data class EmsMacInfo_error(
    val code: Int? = null,
    val description: String? = null
)
