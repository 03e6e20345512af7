package org.cyberix.softwlc.ott.activator

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import java.math.BigInteger

/**
 * Stored upper-cased, so equality, hashing and JSON output ignore the input's case.
 */
class MacAddress(value: String) {
    @JsonValue
    val value = value.uppercase()

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        if (javaClass != other?.javaClass)
            return false

        return value == (other as MacAddress).value
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun toString(): String {
        return value
    }

    companion object {
        @JvmStatic
        @JsonCreator
        fun create(value: String) = MacAddress(value)

        /**
         * OR-ing in bit 48 stops toByteArray from trimming leading zero bytes; only the low
         * six bytes are kept, so that bit never shows up in the address.
         */
        fun create(value: Long) = MacAddress(
            BigInteger.valueOf(0x1_0000_0000_0000L or value).toByteArray().takeLast(6)
                .joinToString(":", limit = 6) { "%02X".format(it) }
        )
    }
}
