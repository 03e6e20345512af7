/*
 * Launches the consumer, which blocks this thread polling indefinitely.
 */
package org.cyberix.softwlc.mcd

fun main() {
    Consumer().start()
}
