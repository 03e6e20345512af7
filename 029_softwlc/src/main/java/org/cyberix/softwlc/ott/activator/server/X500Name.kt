/*
 * Extracts the common name and organization from a certificate's subject distinguished name, and
 * construction fails with IllegalArgumentException if either is absent.
 */
package org.cyberix.softwlc.ott.activator.server

import java.security.cert.X509Certificate
import javax.naming.ldap.LdapName
import javax.naming.ldap.Rdn

class X500Name(certificate: X509Certificate) {
    private companion object {
        /**
         * Returns the value of the first RDN of the given type, in the collection's order; a value
         * that is not a String fails the cast.
         */
        private fun find(rdns: Collection<Rdn>, type: String): String {
            rdns.forEach {
                if (it.type == type) {
                    return it.value as String
                }
            }
            throw IllegalArgumentException("$type is not found in certificate")
        }
    }
    val commonName: String
    val organization: String
    init {
        val name = LdapName(certificate.subjectX500Principal.name)
        commonName = find(name.rdns, "CN")
        organization = find(name.rdns, "O")
    }

}
