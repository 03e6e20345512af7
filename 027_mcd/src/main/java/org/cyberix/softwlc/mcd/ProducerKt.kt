/*
 * Constructing Producer sends all the test messages; the instance itself is discarded.
 */
package org.cyberix.softwlc.mcd

fun main() {
    Producer()
}
