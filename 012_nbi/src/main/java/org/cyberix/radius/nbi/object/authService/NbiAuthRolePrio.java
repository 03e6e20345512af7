/*
 * Pairs a role name with an int priority; the no-argument constructor and the setters let it be
 * filled field by field.
 */
package org.cyberix.radius.nbi.object.authService;

/**
 * A role of an auth service user with its priority (radusergroup).
 */
public class NbiAuthRolePrio {
    private String role;
    /**
     * Stays 0 when the object is built by the no-argument constructor and never set.
     */
    private int priority;

    public NbiAuthRolePrio() {
    }

    public NbiAuthRolePrio(String role, int priority) {
        this.role = role;
        this.priority = priority;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
