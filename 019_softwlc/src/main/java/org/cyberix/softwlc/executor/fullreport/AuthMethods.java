/*
 * Maps each authentication method to a numeric code string, an upper-case key and a setter/getter
 * pair on AuthTableDto, so a count can be written into the matching DTO field by code and read
 * back per method. The static block indexes the constants by code once, when the class loads.
 * apply uses that index, while getValue and getMainMethods work directly from the constants.
 */
package org.cyberix.softwlc.executor.fullreport;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.cyberix.softwlc.executor.fullreport.dto.AuthTableDto;

public enum AuthMethods  {
    none ("0", "NONE", AuthTableDto::setNone, AuthTableDto::getNone),
    peap ("25", "PEAP", AuthTableDto::setPeap, AuthTableDto::getPeap),
    tls  ("13", "TLS", AuthTableDto::setTls, AuthTableDto::getTls),
    ttls ("21", "TTLS", AuthTableDto::setTtls, AuthTableDto::getTtls),
    pwd  ("52", "PWD", AuthTableDto::setPwd, AuthTableDto::getPwd),
    sim  ("18", "SIM", AuthTableDto::setSim, AuthTableDto::getSim),
    aka  ("23", "AKA", AuthTableDto::setAka, AuthTableDto::getAka),
    akaPrime("50", "AKA_PRIME", AuthTableDto::setAkaPrime, AuthTableDto::getAkaPrime);

    private final String code;
    private final String key;

    private final BiConsumer<AuthTableDto, Integer> setter;
    private final Function<AuthTableDto, Integer> getter;

    /**
     * Filled only by the static block below. Enum static initializers run after every constant is
     * constructed, so values() is complete at that point.
     */
    private static final Map<String, AuthMethods> codeToMethodMap = new HashMap<>();

    static {
        for (AuthMethods authMethods : AuthMethods.values()) {
            codeToMethodMap.put(authMethods.code, authMethods);
        }
    }

    AuthMethods(String code, String key, BiConsumer<AuthTableDto, Integer> setter, Function<AuthTableDto, Integer>  getter) {
        this.code = code;
        this.key = key;
        this.setter = setter;
        this.getter = getter;
    }

    public String getKey() {
        return this.key;
    }

    public Integer getValue(AuthTableDto bean) {
        if (this.getter != null) {
            return this.getter.apply(bean);
        }
        return null;
    }

    /**
     * A code with no matching constant, including null, finds nothing in the map, and the call
     * then does nothing. For example, "25" sets the PEAP field and "99" is ignored.
     */
    public static void apply(AuthTableDto item, String typeCode, Integer value) {
        AuthMethods method = codeToMethodMap.get(typeCode);
        if (method != null) {
            method.setter.accept(item, value);
        }
    }
    /**
     * EnumSet iterates in declaration order, so the set runs from none through akaPrime.
     */
    public static EnumSet<AuthMethods> getMainMethods() {
        return EnumSet.allOf(AuthMethods.class);
    }
}
