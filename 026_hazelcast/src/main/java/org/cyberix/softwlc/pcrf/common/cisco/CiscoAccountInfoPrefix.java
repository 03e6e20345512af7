package org.cyberix.softwlc.pcrf.common.cisco;

/**
 * First letter of a Cisco-Account-Info value: A activates the named service at logon, N only
 * names it.
 */
public enum CiscoAccountInfoPrefix {
    A, N
}
