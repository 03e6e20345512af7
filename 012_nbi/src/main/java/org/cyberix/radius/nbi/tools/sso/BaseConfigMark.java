package org.cyberix.radius.nbi.tools.sso;

/**
 * Validation group of the SSO settings every provider needs.
 */
public interface BaseConfigMark {
}
