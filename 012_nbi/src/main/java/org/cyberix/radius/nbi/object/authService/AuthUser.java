/*
 * Maps an auth service user onto the per-user RADIUS tables and the username column, and carries
 * the user's roles keyed by priority.
 */
package org.cyberix.radius.nbi.object.authService;

import java.util.TreeMap;

import org.cyberix.radius.nbi.object.RadiusNameElement;

/**
 * A user of the auth service (cyberix_auth_service): attributes in radcheck/radreply/radcommon,
 * roles by priority.
 */
public class AuthUser extends RadiusNameElement {
    /**
     * Keys are priorities, so iteration runs from the lowest to the highest priority; each key
     * holds one role name, so two roles with equal priority can't both be kept.
     */
    private TreeMap<Integer, String> roles = new TreeMap<>();

    /** For lists built by reflection (AuthServiceStorage.getAuthElementListV2). */
    public AuthUser() {
        this(null);
    }

    public AuthUser(String name) {
        super(name, null);
    }

    @Override
    public String getCheckTable() {
        return "radcheck";
    }

    @Override
    public String getReplyTable() {
        return "radreply";
    }

    @Override
    public String getCommonTable() {
        return "radcommon";
    }

    @Override
    public String getDBField() {
        return "username";
    }

    public TreeMap<Integer, String> getRoles() {
        return roles;
    }

    /**
     * Replaces the map reference, so passing null makes getRoles return null.
     */
    public void setRoles(TreeMap<Integer, String> roles) {
        this.roles = roles;
    }
}
