package org.cyberix.radius.nbi.tools.sso;

/**
 * SSO servers the service can talk to (sso.rest.protocol.provider).
 */
public enum SSOProviderTypes {
    RTK("rtk"), KEYCLOAK("keycloak");

    private final String name;

    SSOProviderTypes(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
