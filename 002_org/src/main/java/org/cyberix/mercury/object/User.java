/*
 * Models a user identified by name and domain, with an assigned tariff code, a deactivated flag
 * and attributes grouped by UserAttributeType. Attributes can be replaced wholesale, added one by
 * one or copied from tariff attributes, which always land in the REPLY group. Equality and hashing
 * cover name, domain, verification way, tariff code and the attribute map, but not the deactivated
 * flag.
 */
package org.cyberix.mercury.object;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.cyberix.mercury.enums.UserAttributeType;
import org.cyberix.mercury.object.attr.TariffAttribute;
import org.cyberix.mercury.object.attr.UserAttribute;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class User
{
    private final String userName;
    private final String domain;
    private String verificationWay;
    private boolean deactivated;
    /**
     * Empty unless a constructor or setter supplies a code; setTariffCode may also store null.
     */
    private String tariffCode = "";

    private Map<UserAttributeType, List<UserAttribute>> attributes = new HashMap<>();

    public User(String userName, String domain)
    {
        this.userName = userName;
        this.domain = domain;
    }

    public User(String userName, String domain, String tariffCode)
    {
        this.userName = userName;
        this.domain = domain;
        this.tariffCode = tariffCode;
    }

    public User(String userName, String domain, String tariffCode, List<UserAttribute> attrs)
    {
        this.userName = userName;
        this.domain = domain;
        this.tariffCode = tariffCode;
        this.attributes = attrs.stream().collect(Collectors.groupingBy(UserAttribute::getType, Collectors.toList()));
    }

    @NotNull
    public UserId getUserId()
    {
        // Builds a new UserId from the current name and domain on each call.
        return new UserId(userName, domain);
    }

    @Nullable
    public String getTariffCode()
    {
        return tariffCode;
    }

    public void setTariffCode(@Nullable String tariffCode)
    {
        this.tariffCode = tariffCode;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getDomain()
    {
        return domain;
    }

    public String getVerificationWay()
    {
        return verificationWay;
    }

    public void setVerificationWay(String verificationWay)
    {
        this.verificationWay = verificationWay;
    }

    public boolean isDeactivated()
    {
        return deactivated;
    }

    public void setDeactivated(boolean deactivated)
    {
        this.deactivated = deactivated;
    }

    public void addAttribute(UserAttribute attr)
    {
        // Creates the group list on first use, so the map gains keys only for types that receive
        // attributes.
        this.attributes.computeIfAbsent(attr.getType(), k -> new ArrayList<>()).add(attr);
    }

    public Map<UserAttributeType, List<UserAttribute>> getAttributes()
    {
        return attributes;
    }

    public void setAttributes(List<UserAttribute> attrs)
    {
        this.attributes = attrs.stream().collect(Collectors.groupingBy(UserAttribute::getType, Collectors.toList()));
    }

    public List<UserAttribute> getAllAttributes()
    {
        // Flattens every group into one new list; the order follows the map's iteration, not
        // insertion.
        return this.attributes.values().stream().map(Collection::stream).flatMap(Function.identity()).collect(Collectors.toList());
    }

    public List<UserAttribute> getAttributesByType(UserAttributeType type)
    {
        // Adds an empty list for a missing type and returns the stored list, so afterward the map
        // has that key even if nothing is added, which makes it unequal to a map without the key.
        return this.attributes.computeIfAbsent(type, k -> new ArrayList<>());
    }

    public void removeAttribute(UserAttributeType attrType, @NotNull String attrName)
    {
        // For an absent type the shared empty list is used and removeIf removes nothing; otherwise
        // every attribute with that name in the group is removed.
        List<UserAttribute> attrs = this.attributes.getOrDefault(attrType, Collections.emptyList());
        attrs.removeIf(attr -> attrName.equals(attr.getName()));
    }

    public void addAttributesFromTariff(List<TariffAttribute> tariffAttrs)
    {
        // Each tariff attribute keeps its name, operator and value but is filed under REPLY
        // whatever its tariff type, appended after the existing entries.
        addAttributes(tariffAttrs.stream().map(User::fromTariffAttribute).collect(Collectors.toList()));
    }

    private void addAttributes(List<UserAttribute> attributes)
    {
        attributes.forEach(e -> getAttributesByType(e.getType()).add(e));
    }

    private static UserAttribute fromTariffAttribute(TariffAttribute attr)
    {
        return new UserAttribute(attr.getName(), attr.getOper(), attr.getValue(), UserAttributeType.REPLY);
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        final User other = (User) o;
        // Attribute groups compare as lists, so the same attributes in a different order make the
        // users unequal.
        return new EqualsBuilder()
            .append(this.userName, other.userName)
            .append(this.domain, other.domain)
            .append(this.verificationWay, other.verificationWay)
            .append(this.tariffCode, other.tariffCode)
            .append(this.attributes, other.attributes)
            .isEquals();
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder(17, 37)
            .append(this.userName)
            .append(this.domain)
            .append(this.verificationWay)
            .append(this.tariffCode)
            .append(this.attributes)
            .toHashCode();
    }
}
