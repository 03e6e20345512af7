package org.cyberix.radius.nbi.tools.sso;

/**
 * Attributes of an SSO user; the obligatory ones must be given to create a user.
 */
public enum SSOAttributes {
    username(true), email(true), phone(false);

    private final boolean obligatory;

    SSOAttributes(boolean obligatory) {
        this.obligatory = obligatory;
    }

    public boolean isObligatory() {
        return obligatory;
    }
}
