package org.cyberix.softwlc.ott.macchecker.client.models

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor. Absent fields
 * stay null. The setters let JAXB fill the fields.
 */
data class EmsMacInfo_error(
    var code: Int? = null,
    var description: String? = null
)
