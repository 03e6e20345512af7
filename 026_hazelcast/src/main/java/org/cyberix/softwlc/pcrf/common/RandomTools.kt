/*
 * Builds random uppercase-letter strings from one shared Random; each character's code is 65 plus
 * a value below 25.
 */
package org.cyberix.softwlc.pcrf.common

import java.util.Random

class RandomTools {
    companion object {
        private val random = Random()

        /**
         * A length of zero or less gives an empty string, because the range is empty.
         */
        fun createRandomText(length: Int = 5): String {
            val builder = StringBuilder()
            (0 until length).forEach { _ -> builder.append(getRandomChar()) }
            return builder.toString()
        }

        private fun getRandomChar(): Char = (65 + random.nextInt(25)).toChar()
    }
}
