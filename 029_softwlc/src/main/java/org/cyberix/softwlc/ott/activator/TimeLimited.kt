/*
 * Marks a request that carries an optional timeout.
 */
package org.cyberix.softwlc.ott.activator

interface TimeLimited {
    val timeout: Int?
}
