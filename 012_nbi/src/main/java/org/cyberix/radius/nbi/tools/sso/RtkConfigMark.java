package org.cyberix.radius.nbi.tools.sso;

/**
 * Validation group of the SSO settings only the RTK provider needs.
 */
public interface RtkConfigMark {
}
