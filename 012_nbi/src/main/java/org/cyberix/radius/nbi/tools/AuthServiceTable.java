package org.cyberix.radius.nbi.tools;

/**
 * Attribute tables of the auth service users, with their name column.
 */
public enum AuthServiceTable {
    radcheck("username"), radreply("username");

    private final String name;

    AuthServiceTable(String name) {
        this.name = name;
    }

    /** The column holding the user name. */
    public String getName() {
        return name;
    }
}
