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
         * OR-ing in bit 44 keeps toByteArray at six bytes by stopping it from trimming leading
         * zero bytes; that bit also shows up in the first octet.
         */
        fun create(value: Long) = MacAddress(
            BigInteger.valueOf(0x1000_0000_0000L or value).toByteArray()
                .joinToString(":", limit = 6) { "%02X".format(it) }
        )
    }
}
