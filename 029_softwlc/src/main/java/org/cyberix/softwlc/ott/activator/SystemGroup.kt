/*
 * Password group serialized under "system"; the password defaults to the literal word password.
 */
package org.cyberix.softwlc.ott.activator

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * example:
 * {"system":{"password":"password"}}
 */
class SystemGroup(@JsonProperty("password") val password: String? = "password") {
    override fun toString(): String {
        return "SystemGroup(password=$password)"
    }
}
