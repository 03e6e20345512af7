/*
 * An immutable key that compares both userName and domain null-safely in equals and hashCode, so
 * it can key hash maps.
 */
package org.cyberix.mercury.object;

import java.util.Objects;

/**
 * A user is identified by the name and domain pair.
 */
public final class UserId
{
    private final String userName;
    private final String domain;

    public UserId(String userName, String domain)
    {
        this.userName = userName;
        this.domain = domain;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserId other = (UserId) o;
        return Objects.equals(userName, other.userName) && Objects.equals(domain, other.domain);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(userName, domain);
    }

    @Override
    public String toString()
    {
        return userName + "@" + domain;
    }
}
