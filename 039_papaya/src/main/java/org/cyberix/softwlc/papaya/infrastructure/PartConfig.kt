/*
 * Pairs one part's headers, which stay editable after construction, with an optional body.
 */
package org.cyberix.softwlc.papaya.infrastructure

data class PartConfig<T>(
    val headers: MutableMap<String, String> = mutableMapOf(),
    val body: T? = null
)
