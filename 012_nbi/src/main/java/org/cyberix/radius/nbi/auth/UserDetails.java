package org.cyberix.radius.nbi.auth;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.cyberix.radius.nbi.annotation.AlwaysAllowed;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.ems.aplist.NbiDomainFilter;
import org.cyberix.radius.nbi.service.NbiCons;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;

/**
 * The caller of a request, made from the attributes of its account in the auth service (own
 * attributes merged with those of its roles): the domains it manages (Cyberix-Domain; the root
 * domain of the tree makes a superuser), the service-user flag that lets it act for another user, the portal
 * constructor authorities, and the account state that decides which operations it may call.
 */
public class UserDetails {
    public static final String ROOT_DOMAIN = "root";
    public static final String SERVICE_USER_ATTR = "Cyberix-Service-User";
    public static final String AUTHORITY_PC_SUPERUSER = "pc.superuser";
    public static final String AUTHORITY_PC_TARIFFS_WRITE = "pc.portal.tariffs.write";
    private static final String SERVICE_CLASS = "org.cyberix.radius.nbi.RadiusNbiService";

    /** The service itself, for work done on behalf of nobody: every domain and right. */
    public static final UserDetails SUPERUSER = new UserDetails("SUPERUSER",
            Collections.singletonList(ROOT_DOMAIN), false, Set.of(AUTHORITY_PC_SUPERUSER, AUTHORITY_PC_TARIFFS_WRITE),
            true);

    private final String name;
    private final List<String> domains;
    private final boolean serviceUser;
    private final Set<String> authorities;
    private final boolean active;
    private Boolean superuser;

    public UserDetails(String name, List<RadiusAttrObj> attrs) {
        this(name, values(attrs, NbiCons.RAD_ATTR_CYBERIX_DOMAIN), isTrue(attrs, SERVICE_USER_ATTR),
                authorities(attrs), !isTrue(attrs, NbiCons.RAD_ATTR_USER_DEACTIVATED) && !isExpired(attrs));
    }

    private UserDetails(String name, List<String> domains, boolean serviceUser, Set<String> authorities,
                        boolean active) {
        this.name = name;
        this.domains = domains;
        this.serviceUser = serviceUser;
        this.authorities = authorities;
        this.active = active;
        this.superuser = domains.contains(ROOT_DOMAIN) ? Boolean.TRUE : null;
    }

    private static List<String> values(List<RadiusAttrObj> attrs, String attrName) {
        return attrs.stream()
                .filter(a -> attrName.equalsIgnoreCase(a.getName()) && a.getValue() != null)
                .map(a -> a.getValue().trim())
                .collect(Collectors.toList());
    }

    private static boolean isTrue(List<RadiusAttrObj> attrs, String attrName) {
        return values(attrs, attrName).stream()
                .anyMatch(v -> "1".equals(v) || Boolean.TRUE.equals(Convert.getBooleanWithoutDefaultValue(v)));
    }

    private static Set<String> authorities(List<RadiusAttrObj> attrs) {
        Set<String> result = new HashSet<>();
        if (isTrue(attrs, NbiCons.RAD_ATTR_CYBERIX_PORTAL_CONSTRUCTOR_SUPERUSER)) {
            result.add(AUTHORITY_PC_SUPERUSER);
            result.add(AUTHORITY_PC_TARIFFS_WRITE);
        }
        if (isTrue(attrs, NbiCons.RAD_ATTR_CYBERIX_PORTAL_CONSTRUCTOR_RW)) {
            result.add(AUTHORITY_PC_TARIFFS_WRITE);
        }
        return result;
    }

    /** Cyberix-User-Expires holds Unix seconds; an account past it may call no operation. */
    private static boolean isExpired(List<RadiusAttrObj> attrs) {
        for (String value : values(attrs, NbiCons.RAD_ATTR_USER_EXPIRES)) {
            try {
                if (Long.parseLong(value) * 1000 < System.currentTimeMillis()) {
                    return true;
                }
            } catch (NumberFormatException e) {
                return true;
            }
        }
        return false;
    }

    public String getName() {
        return name;
    }

    /** The domains the user manages, with their subdomains. */
    public List<String> getDomains() {
        return domains;
    }

    public String[] getRoleDomainArray() {
        return domains.toArray(new String[0]);
    }

    /** A regex matching the user's domains and their subdomains (any domain for a superuser). */
    public String getRoleDomainRegex() {
        if (isSuperuser()) {
            return ".*";
        }
        return "^(.+\\.)?(" + domains.stream()
                .map(d -> d.replace(".", "\\.")).collect(Collectors.joining("|")) + ")$";
    }

    public List<NbiDomainFilter> getDomainFilterList() {
        List<NbiDomainFilter> result = new ArrayList<>();
        for (String domain : domains) {
            result.add(new NbiDomainFilter(domain, true));
        }
        return result;
    }

    /** A user who manages the root domain of the tree (the root of the DOMAINS table). */
    public boolean isSuperuser() {
        if (superuser == null) {
            String root = DomainUtils.getRootDomainName();
            superuser = root != null && domains.contains(root);
        }
        return superuser;
    }

    public boolean isServiceUser() {
        return serviceUser;
    }

    public boolean hasAuthority(String authority) {
        return authorities.contains(authority);
    }

    public void checkAuthority(String authority) throws CyberixException {
        if (!hasAuthority(authority)) {
            throw CyberixException.localized(ErrorCode.METHOD_NOT_ALLOWED, authority);
        }
    }

    /**
     * An operation marked AlwaysAllowed may be called by anyone; any other one only from an
     * account that is neither deactivated nor expired.
     */
    public boolean isAllowedMethod(String action) {
        return active || isAlwaysAllowed(action);
    }

    private static boolean isAlwaysAllowed(String action) {
        try {
            for (Method method : Class.forName(SERVICE_CLASS).getMethods()) {
                if (method.getName().equals(action) && method.isAnnotationPresent(AlwaysAllowed.class)) {
                    return true;
                }
            }
        } catch (ClassNotFoundException e) {
            return false;
        }
        return false;
    }

    @Override
    public String toString() {
        return "UserDetails{" + name + ", domains " + domains + (serviceUser ? ", service" : "")
                + (active ? "" : ", inactive") + ", " + authorities + "}";
    }
}
