/*
 * Shared base for the entity-profile commands: it holds the injected profile storage and the
 * lookup and validation helpers that subclasses call before reading or writing. Lookups throw
 * CyberixException with INCORRECT_REQUEST_PARAM when an id resolves to nothing, while the field
 * checks throw with a more specific code. checkValue builds on checkKey, and checkKey is the only
 * helper here that consults the caller's role.
 */
package org.cyberix.radius.nbi.commander.entityProfile;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileClassResponse;
import org.cyberix.radius.nbi.storage.EntityProfileStorage;
import org.cyberix.radius.nbi.storage.EntityProfileStorage.RelationType;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the entity profile commanders: the storage and the checks of ids, names, relation
 * types, patterns and of the keys and values of profile classes.
 */
public abstract class EntityProfileCommander<T extends IResponse> extends SimpleCommander<T> {

    /**
     * Injected by Spring into each concrete command bean and used by every helper below.
     */
    @Autowired
    protected EntityProfileStorage storage;

    /**
     * Reads the ID parameter as an Integer, handing the error code, the label "id" and a required
     * flag to the request's getter, and unboxes the result to int.
     */
    protected int getId(INbiRequest request) throws CyberixException {
        return request.getParam(INbiRequest.NbiRequestKey.ID, ErrorCode.INCORRECT_REQUEST_PARAM, Integer.class, "id", true);
    }

    protected String getName(INbiRequest request) throws CyberixException {
        String name = request.getStringParam(INbiRequest.NbiRequestKey.NAME, null);
        // isBlank rejects null, "" and whitespace-only names such as "  ", so every caller gets a
        // name with visible text.
        if (StringUtils.isBlank(name)) {
            throw CyberixException.localized(ErrorCode.INCORRECT_NAME, name);
        }
        return name;
    }

    protected RelationType getRelationType(INbiRequest request) throws CyberixException {
        String name = request.getStringParam(INbiRequest.NbiRequestKey.TYPE, null);
        // Any null result from byName, for example for a misspelled type, is reported as
        // "relationType=<name>".
        RelationType type = RelationType.byName(name);
        if (type == null) {
            throw CyberixException.localized(ErrorCode.INCORRECT_REQUEST_PARAM, "relationType=" + name);
        }
        return type;
    }

    /** The VALUE_REGEX parameter, which must compile when given. */
    protected String getValueRegex(INbiRequest request) throws CyberixException {
        String regex = request.getStringParam(INbiRequest.NbiRequestKey.VALUE_REGEX, null);
        // A null or empty pattern is returned without compiling and leaves the class without a
        // pattern. A non-empty one such as "[a-" fails to compile and throws INCORRECT_PATTERN.
        if (StringUtils.isNotEmpty(regex)) {
            try {
                // The compiled Pattern is discarded; this step only proves the expression is valid
                // before it is stored.
                Pattern.compile(regex);
            } catch (PatternSyntaxException e) {
                throw CyberixException.localized(ErrorCode.INCORRECT_PATTERN, regex);
            }
        }
        return regex;
    }

    /**
     * Existence check only: throws when the profile id resolves to nothing and returns nothing
     * otherwise.
     */
    protected void checkProfile(int id) throws CyberixException {
        if (storage.getProfile(id) == null) {
            throw CyberixException.localized(ErrorCode.INCORRECT_REQUEST_PARAM, "profile id=" + id);
        }
    }

    /**
     * Returns the class or throws, so callers never receive null and may chain getId or
     * getValueRegex directly.
     */
    protected EntityProfileClassResponse getProfileClass(int id) throws CyberixException {
        EntityProfileClassResponse profileClass = storage.getClass(id);
        if (profileClass == null) {
            throw CyberixException.localized(ErrorCode.INCORRECT_REQUEST_PARAM, "class id=" + id);
        }
        return profileClass;
    }

    /** The caller may use the key of the class (for the domain relation: has rights on the domain). */
    protected void checkKey(INbiRequest request, EntityProfileClassResponse profileClass, String keyName) throws CyberixException {
        // Only classes whose relation type string equals the name of the domain constant are
        // checked; every other relation type accepts any key.
        if (RelationType.domain.name().equals(profileClass.getRelationType())) {
            UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
            // The key name is checked as a domain name against the caller's role, with the two
            // flags passed as false and true.
            DomainR check = DomainUtils.checkDomainR(keyName, role, false, true);
            // A non-success code is turned back into an exception carrying the same error code and
            // detail, so the caller sees the domain check's own reason.
            if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
                throw new CyberixException(ErrorCode.getByCode(check.getResponse().getCode()), check.getResponse().getDetail());
            }
        }
    }

    /** The key may be used and the value matches the pattern of the class. */
    protected void checkValue(INbiRequest request, EntityProfileClassResponse profileClass, String keyName, String value)
            throws CyberixException {
        // The key right is checked first, so a forbidden domain key fails before the value is
        // inspected.
        checkKey(request, profileClass, keyName);
        String regex = profileClass.getValueRegex();
        // A null value is always rejected, even for a class without a pattern. String.matches
        // needs the whole value to match, so with "\\d+" the value "12" passes and "12a" fails
        // with "name=12a".
        if (value == null || StringUtils.isNotEmpty(regex) && !value.matches(regex)) {
            throw CyberixException.localized(ErrorCode.INCORRECT_ATTR_VALUE, profileClass.getName() + "=" + value);
        }
    }
}
