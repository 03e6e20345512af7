/*
 * Validates domain names, checks that they exist in storage and that a role may use them, and
 * builds SQL WHERE fragments and Java regexes that match a domain and its relatives. Validation
 * comes in three result styles: throwing the checked domain exception, returning a DomainR that
 * carries an NbiResponse, or returning Result.Ok/Result.Err. The role-aware checks first run the
 * syntax and existence checks, then consult canBeUsedByFollowingRole. Existence and the root
 * domain name come from the DomainStorage bean, fetched from the Northbound singleton on each
 * call. The clause builders return "(1)" as a match-all predicate when no restriction applies.
 */
package org.cyberix.radius.nbi.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.Domain;
import org.cyberix.radius.nbi.object.DomainProperty;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.TreeElement;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.ems.aplist.NbiDomainFilter;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.domains.NbiDomain2;
import org.cyberix.radius.nbi.service.Northbound;
import org.cyberix.radius.nbi.storage.DomainStorage;
import org.cyberix.radius.nbi.tools.sso.Result;

/**
 * Вспомогательные методы для работы с доменами
 */
public class DomainUtils {

    /**
     * Default column name used by the clause builders when no field is given.
     */
    public static final String DOMAIN = "domain";
    /**
     * SQL LIKE wildcard for any run of characters.
     */
    public static final String ANY_SYMBOLS = "%";

    public static final String DOT = ".";

    /**
     * Regex-escaped dot for String.split, which takes a regex; a bare "." would match every
     * character and yield no tokens.
     */
    public static final String SYMBOL_DOT = "\\.";

    /**
     * Допустимая маска домена (и не более)
     */
    public static final String DOMAIN_REGEX = "(?=^.{1,235}$)(^((?!-|_|.*(__|--).*)[a-zA-Z0-9_\\-]{1,63}\\.)*((?!-|_|.*(__|--).*)[a-zA-Z0-9_\\-]{1,63})$)";
    /**
     * Same rules as DOMAIN_REGEX, with an extra "^$" alternative that also accepts the empty
     * string.
     */
    public static final String DOMAIN_REGEX_ALLOW_EMPTY = "^$|(?=^.{1,235}$)(^((?!-|_|.*(__|--).*)[a-zA-Z0-9_\\-]{1,63}\\.)*((?!-|_|.*(__|--).*)[a-zA-Z0-9_\\-]{1,63})$)";
    /**
     * DOMAIN_REGEX compiled once for isDomain; the other checks use String.matches, which compiles
     * the pattern on every call.
     */
    private static final java.util.regex.Pattern domPattern = java.util.regex.Pattern.compile(DOMAIN_REGEX);

    /**
     * StringTokenizer treats every character of separator as a delimiter, so runs of separators
     * yield no empty tokens. Each token is trimmed, which means a token of only spaces becomes "":
     * "a, ,b" with "," gives ["a", "", "b"]. Null input gives an empty list.
     */
    public static ArrayList<String> getDomainsFromStr(String domainsStr, String separator) {
        ArrayList<String> result = new ArrayList<String>();
        if (domainsStr != null) {
            StringTokenizer st = new StringTokenizer(domainsStr, separator);
            while (st.hasMoreElements()) {
                result.add(st.nextToken().trim());
            }
        }
        return result;
    }


    /**
     * Удаляет из строки начальную "." и проверяет домен на валидность и существование
     *
     * @param domain
     * @return
     */
    public static Domain checkDomainInsert(String domain) throws CyberixException {
        // A null name is reported as INCORRECT_DOMAIN with an empty detail.
        if (domain == null)
            throw new CyberixException(ErrorCode.INCORRECT_DOMAIN,
                                     ErrorCode.INCORRECT_DOMAIN.getMsg(RequestInfo.getCurrent().getLocale(), ""));
        // Only one leading dot is stripped, so "..a.com" becomes ".a.com" and then fails the
        // regex.
        String domainCheck = domain.startsWith(".") ? domain.substring(1) : domain;
        // The regex allows 1 to 235 characters in total and labels of 1 to 63 letters, digits, "_"
        // or "-". No label may start with "-" or "_", and the lookahead rejects "--" or "__"
        // anywhere after a label start.
        if (!domainCheck.matches(DOMAIN_REGEX))
            throw new CyberixException(ErrorCode.ILLEGAL_DOMAIN,
                                     ErrorCode.ILLEGAL_DOMAIN.getMsg(RequestInfo.getCurrent().getLocale(), domainCheck));

        // A null result from storage means no such domain.
        Domain label = verifyDomainFullName(domainCheck);
        if (label == null)
            throw new CyberixException(ErrorCode.NO_SUCH_DOMAIN,
                                     ErrorCode.NO_SUCH_DOMAIN.getMsg(RequestInfo.getCurrent().getLocale(), domainCheck));

        return label;
    }

    /**
     * Проверяет домен на валидность
     *
     * @param fullDomainName
     * @param checkExist     true - проверить также на существование в БД
     * @return
     */
    @Deprecated
    public static Domain checkDomain(String fullDomainName, boolean checkExist) throws CyberixException {
        // When checkExist is false, a valid name still returns null, so callers cannot tell
        // success from the missing Domain by the return value alone.
        if (fullDomainName == null)
            throw new CyberixException(ErrorCode.INCORRECT_DOMAIN,
                                     ErrorCode.INCORRECT_DOMAIN.getMsg(RequestInfo.getCurrent().getLocale(), ""));
        if (!fullDomainName.matches(DOMAIN_REGEX))
            throw new CyberixException(ErrorCode.ILLEGAL_DOMAIN,
                                     ErrorCode.ILLEGAL_DOMAIN.getMsg(RequestInfo.getCurrent().getLocale(),
                                                                     fullDomainName));

        if (checkExist) {
            Domain domain = verifyDomainFullName(fullDomainName);
            if (domain == null)
                throw new CyberixException(ErrorCode.NO_SUCH_DOMAIN,
                                         ErrorCode.NO_SUCH_DOMAIN.getMsg(RequestInfo.getCurrent().getLocale(),
                                                                         fullDomainName));
            return domain;
        } else {
            return null;
        }
    }

    /**
     * Проверяет домен на валидность
     *
     * @param fullName
     * @param checkExist true - проверить также на существование в БД
     * @return
     */
    public static DomainR checkDomainR(String fullName, boolean checkExist) {
        // Reports errors through the returned DomainR instead of throwing; a null name is reported
        // with the literal text "null".
        if (fullName == null) {
            return new DomainR(NbiResponse.localized(ErrorCode.INCORRECT_DOMAIN, "null"));
        }

        if (!fullName.matches(DOMAIN_REGEX)) {
            return new DomainR(NbiResponse.localized(ErrorCode.ILLEGAL_DOMAIN, fullName));
        }

        if (checkExist) {
            // Storage failures are converted into the response rather than propagated.
            try {
                Domain domain = verifyDomainFullName(fullName);
                if (domain == null) {
                    return new DomainR(NbiResponse.localized(ErrorCode.NO_SUCH_DOMAIN, fullName));
                }

                return new DomainR(domain);
            } catch (CyberixException e) {
                return new DomainR(new NbiResponse(e));
            }
        } else {
            // Returned without a Domain when existence is not checked; the role-aware overload
            // proceeds only if this response's code equals SUCCESS.
            return new DomainR();
        }
    }

    /**
     * Result-style check that always includes the existence lookup: Err for null, bad syntax, not
     * found or storage failure, and Ok with the stored Domain otherwise.
     */
    public static Result<Domain, NbiResponse> checkDomainExists(String domain) {
        if (domain == null) {
            return new Result.Err<>(NbiResponse.localized(ErrorCode.INCORRECT_DOMAIN, "null"));
        }

        if (!domain.matches(DOMAIN_REGEX)) {
            return new Result.Err<>(NbiResponse.localized(ErrorCode.ILLEGAL_DOMAIN, domain));
        }

        try {
            Domain fullDomain = verifyDomainFullName(domain);
            if (fullDomain == null) {
                return new Result.Err<>(NbiResponse.localized(ErrorCode.NO_SUCH_DOMAIN, domain));
            }

            return new Result.Ok<>(fullDomain);
        } catch (CyberixException e) {
            return new Result.Err<>(new NbiResponse(e));
        }
    }

    /**
     * Проверяет существование домена по полному домену в БД
     *
     * @param domainPath
     * @return
     * @throws CyberixException
     */
    public static Domain verifyDomainFullName(String domainPath) throws CyberixException {
        // The storage bean is looked up on every call.
        Northbound northbound = Northbound.getInstance();
        return northbound.getBean(DomainStorage.class).checkDomain(domainPath);
    }

    /**
     * Проверяет существование доменов, принадлежащих роли
     *
     * @param role   проверяемая роль
     * @param locale язык отображения ошибки
     * @throws CyberixException нет доменов, которые могут управляться пользователем роли=не назначено ни одного домена.
     */
    @Deprecated
    public static void checkRoleDomain(UserDetails role, Locale locale) throws CyberixException {
        // Superusers pass regardless of their domain list; any other role needs at least one
        // domain.
        if (!role.isSuperuser() && (role.getDomains() == null || role.getDomains().isEmpty())) {
            throw new CyberixException(ErrorCode.INCORRECT_ROLE_DOMAIN,
                                     ErrorCode.INCORRECT_ROLE_DOMAIN.getMsg(locale, ""));
        }
    }

    @Deprecated
    public static Domain checkDomainWithDot(String domain, UserDetails role, boolean parentAllowed
    ) throws CyberixException {
        // domain must be non-null, because startsWith is called before any null check. One leading
        // dot is removed before delegating.
        if (domain.startsWith(".")) {
            return checkDomain(domain.substring(1), role, parentAllowed, true);
        } else {
            return checkDomain(domain, role, parentAllowed, true);
        }
    }

    /**
     * Same dot handling as checkDomainWithDot, but failures are returned inside the DomainR.
     */
    public static DomainR checkDomainWithDotR(
            String domain, UserDetails role, boolean parentAllowed, boolean checkExist) {
        if (domain.startsWith(".")) {
            return checkDomainR(domain.substring(1), role, parentAllowed, checkExist);
        } else {
            return checkDomainR(domain, role, parentAllowed, checkExist);
        }
    }

    @Deprecated
    public static Domain checkDomain(String checkingDomain, UserDetails role, boolean parentAllowed, boolean checkExist
    ) throws CyberixException {
        // Syntax and existence are checked before rights, so an invalid name reports
        // ILLEGAL_DOMAIN even if the role has no rights on it.
        final Domain label = checkDomain(checkingDomain, checkExist);

        if (role.isSuperuser()) {
            return label;
        }

        // The rights check uses the name exactly as passed in, compared case-insensitively against
        // the role's domains.
        if (canBeUsedByFollowingRole(checkingDomain, role, parentAllowed)) {
            return label;
        } else {
            throw CyberixException.localized(ErrorCode.NO_RIGHTS_ON_DOMAIN, checkingDomain);
        }
    }

    public static DomainR checkDomainR(
            String checkingDomain, UserDetails role, boolean parentAllowed, boolean checkExist
    ) {
        final DomainR label = checkDomainR(checkingDomain, checkExist);

        // Any syntax or existence failure is returned as is, before roles are considered.
        if (label.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
            return label;
        }

        // A null role is not treated as superuser; canBeUsedByFollowingRole returns false for it,
        // so the result is NO_RIGHTS_ON_DOMAIN.
        if (role != null && role.isSuperuser()) {
            return label;
        }

        if (canBeUsedByFollowingRole(checkingDomain, role, parentAllowed)) {
            return label;
        } else {
            return new DomainR(NbiResponse.localized(ErrorCode.NO_RIGHTS_ON_DOMAIN, checkingDomain));
        }
    }

    public static Result<Domain, NbiResponse> checkDomainResult(String checkingDomain,
                                                                UserDetails role,
                                                                boolean parentAllowed) {
        // Existence is checked before rights. Unlike checkDomainR, role must be non-null here
        // because isSuperuser is called on it directly.
        Result<Domain, NbiResponse> checkExistence = checkDomainExists(checkingDomain);
        if (checkExistence.isErr()) {
            return checkExistence;
        }

        if (!role.isSuperuser() && !canBeUsedByFollowingRole(checkingDomain, role, parentAllowed)) {
            return new Result.Err<>(NbiResponse.localized(ErrorCode.NO_RIGHTS_ON_DOMAIN, checkingDomain));
        } else {
            return checkExistence;
        }
    }

    /**
     * Check if {@code role} has rights to access {@code domain}.
     *
     * @param domain        domain to check
     * @param role          role to investigate
     * @param parentAllowed parent domains are allowed too
     * @return Ok if ok, Err with error code otherwise
     */
    public static Result<String, NbiResponse> checkRoleRightOnDomain(String domain,
                                                                     UserDetails role,
                                                                     boolean parentAllowed) {
        // Checks only syntax and rights, not existence, and on success returns the input string
        // unchanged.
        if (domain == null) {
            return new Result.Err<>(NbiResponse.localized(ErrorCode.INCORRECT_DOMAIN, "null"));
        }

        if (!domain.matches(DOMAIN_REGEX)) {
            return new Result.Err<>(NbiResponse.localized(ErrorCode.ILLEGAL_DOMAIN, domain));
        }

        if (role.isSuperuser() || canBeUsedByFollowingRole(domain, role, parentAllowed)) {
            return new Result.Ok<>(domain);
        }

        return new Result.Err<>(NbiResponse.localized(ErrorCode.NO_RIGHTS_ON_DOMAIN, domain));
    }

    /**
     * Matching is case-insensitive. A domain passes if it equals a role domain or ends with "."
     * plus that role domain; the dot keeps label boundaries, so role "test.com" admits
     * "a.test.com" but not "atest.com". With parentAllowed, ancestors of a role domain also pass.
     * role.getDomains() must be non-null.
     */
    private static boolean canBeUsedByFollowingRole(
            String checkingDomain,
            UserDetails role,
            boolean parentAllowed
    ) {
        if (role == null || checkingDomain == null) {
            return false;
        }

        checkingDomain = checkingDomain.toLowerCase();

        for (String domain : role.getDomains()) {
            domain = domain.toLowerCase();

            if (checkingDomain.endsWith("." + domain) || checkingDomain.equals(domain)) {
                return true;
            }

            if (parentAllowed) {
                // For role domain "sub.test.com" the regex is "^((sub\.)?test\.)?com$", which
                // matches "com", "test.com" and "sub.test.com".
                String regex = getDomainAndParentRegex(domain);
                if (checkingDomain.matches(regex)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Проверяет домен на валидность и доступность с учетом доменов роли при создании доменных сущностей
     *
     * @param checkingDomain проверяемый домен
     * @param role           текущая роль для проверки с учетом доменов роли
     * @return объект Domain
     */
    public static Domain checkDomainInsert(String checkingDomain, UserDetails role) throws CyberixException {
        // checkDomainInsert(String) strips a leading dot and checks syntax and existence first.
        // The rights loop then uses the original string, so ".a.test.com" still ends with
        // ".test.com". This loop trims each entry of getRoleDomainArray, compares case-sensitively
        // and has no parent allowance.
        final Domain label = checkDomainInsert(checkingDomain);
        if (role.isSuperuser()) {
            return label;
        } else {
            String[] roleDomains = role.getRoleDomainArray();
            String trimDomain;

            boolean success = false;
            for (String str : roleDomains) {
                trimDomain = str.trim();
                if (checkingDomain.endsWith(Convert.concatObj(DOT, trimDomain)) || checkingDomain.equals(trimDomain)) {
                    success = true;
                    break;
                }
            }
            if (success) {
                return label;
            } else {
                // The error detail also includes the role's domain list.
                throw CyberixException.localized(ErrorCode.NO_RIGHTS_ON_DOMAIN, checkingDomain, role.getDomains());
            }
        }
    }

    /**
     * Проверяет: есть ли указанный домен, либо родительский домен в списке доменов роли
     * (почти идентичен checkDomain, только возвращает boolean-значение)
     *
     * @param childDomain проверяемый домен
     * @param role        текущая роль для проверки с учетом доменов роли
     * @return true, если домен доступен роли
     */
    public static boolean containsSubDomain(String childDomain, UserDetails role) {
        // Checks syntax and rights only, with no parent allowance and no existence lookup.
        DomainR domainR = checkDomainR(childDomain, role, false, false);
        if (domainR.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
            return false;
        }
        return true;
    }

    public static boolean containsExistSubDomain(String childDomain, UserDetails role, boolean checkExist) {
        // Same as containsSubDomain, with the existence lookup made optional.
        DomainR domainR = checkDomainR(childDomain, role, false, checkExist);
        return domainR.getResponse().getCode() == ErrorCode.SUCCESS.getCode();
    }

    /**
     * Формирование WHERE clause для обратного домена
     *
     * @param current пользователь
     * @return сформированное WHERE clause
     */
    public static String getReverseDomainClause(UserDetails current) {
        // Uses the default column "domain" with no table prefix.
        return getReverseDomainClause(null, DOMAIN, current);
    }

    /**
     * In "reverse" clauses the stored column value is the domain string reversed character by
     * character. Superusers get the match-all "(1)".
     */
    public static String getReverseDomainClause(String tablePrefix, String domainField, UserDetails current) {
        if (current.isSuperuser()) {
            return "(1)";
        }
        return getDomainClause(tablePrefix, domainField, current.getDomains(), true);
    }

    /**
     * Формирование WHERE clause для прямого домена
     *
     * @param current  пользователь
     * @return сформированное WHERE clause
     */
    public static String getDomainClause(String tablePrefix, String domainField, UserDetails current) {
        // Forward-stored variant of the role filter; superusers get "(1)".
        if (current.isSuperuser()) {
            return "(1)";
        }
        return getDomainClause(tablePrefix, domainField, current.getDomains(), false);
    }

    /**
     * Формирование WHERE clause для обратного домена
     *
     * @param domain домен для проверки
     * @return сформированное WHERE clause
     */
    public static String getReverseDomainClause(String domain) {
        // Filters on a single domain and its subdomains without any role.
        return getReverseDomainClause(DOMAIN, Collections.singleton(domain));
    }

    public static String getReverseDomainClause(String domainField, Collection<String> domains) {
        return getDomainClause(null, domainField, domains, true);
    }

    public static String getDomainClause(String tablePrefix, String domainField, Collection<String> domains) {
        return getDomainClause(tablePrefix, domainField, domains, false);
    }

    /**
     * Формирование WHERE clause для домена и всех его вложенных доменов (подобие фильтрации по доменам роли
     * пользователя NBI)
     *
     * @param tablePrefix перфикс таблицы
     * @param domainField поле домена
     * @param domains допустимые домены (вид: domain1.domain2.domain3)
     *
     * @return часть кода для включения в условие WHERE
     */
    public static String getDomainClause(String tablePrefix, String domainField, Collection<String> domains, boolean reverse) {
        // A null or empty collection means no restriction, so the result is "(1)", which matches
        // every row.
        if (domains == null || domains.isEmpty()) {
            return "(1)";
        }

        StringBuilder result = new StringBuilder();

        for (String domain : domains) {

            // Each domain is placed inside a quoted SQL literal as is; a quote or backslash makes
            // the method throw IllegalArgumentException.
            if (domain.contains("'") || domain.contains("\\")) {
                throw new IllegalArgumentException("Domain " + domain + " contain illegal characters");
            }

            // The root name is fetched on every iteration. If any domain equals the root, the
            // whole clause becomes "(1)". If the lookup fails, root is null and no domain equals
            // it.
            String root = getRootDomainName();
            if (domain.equals(root)) {
                return "(1)";
            }

            if (result.length() > 0) {
                result.append(" OR ");
            }

            // For example, prefix "t" and field "domain" give "t.domain".
            String fieldFullName = tablePrefix == null ? domainField : String.format("%s.%s", tablePrefix, domainField);

            if (reverse) {
                // For example, "test.com" becomes "moc.tset" and the clause is "(f = 'moc.tset' OR
                // f LIKE 'moc.tset.%')", matching reversed subdomains such as "moc.tset.bus". Only
                // the LIKE pattern is passed through escapeLike.
                String reverseDomain = new StringBuilder(domain.trim()).reverse().toString();
                result.append(
                        String.format(
                                " (%s = '%s' OR %s LIKE '%s') ",
                                fieldFullName,
                                reverseDomain,
                                fieldFullName,
                                CommonUtils.escapeLike(reverseDomain) + DOT + ANY_SYMBOLS
                        )
                );
            } else {
                // For example, "test.com" gives "(f = 'test.com' OR f LIKE '%.test.com')" with the
                // suffix passed through escapeLike.
                result.append(String.format(
                        " (%s = '%s' OR %s LIKE '%s') ",
                        fieldFullName,
                        domain,
                        fieldFullName,
                        ANY_SYMBOLS + DOT + CommonUtils.escapeLike(domain)
                ));
            }
        }
        // Wraps the OR chain in parentheses so it can be combined with other conditions.
        result.insert(0, " (").append(") ");

        return result.toString();
    }

    /**
     * A leading dot means the domain plus its nested domains; no dot means an exact match only.
     * Null, blank or "." plus the root name yield "(1)". The root name without a dot still gets an
     * exact-match clause.
     */
    public static String getNestedDomainClause(String domain, String tablePrefix, String field, boolean reverse) {
        // домен подставляется в SQL как есть, поэтому кавычки и обратный слэш недопустимы
        if (domain != null && (domain.contains("'") || domain.contains("\\"))) {
            throw new IllegalArgumentException("Domain " + domain + " contain illegal characters");
        }
        String fullField = tablePrefix == null ? field : tablePrefix + DOT + field;
        String value = domain;
        // The whole string is reversed, including the leading dot, which ends up as the last
        // character.
        if (reverse) {
            value = StringUtils.reverse(domain);
        }

        if (!StringUtils.isBlank(domain) && !StringUtils.equals(domain, DOT + getRootDomainName())) {
            if (domain.startsWith(DOT)) {
                // Forward ".test.com" gives equality with "test.com" and a LIKE pattern of "%"
                // followed by the escaped ".test.com". Reverse gives value "moc.tset."; the
                // trailing dot is dropped for equality ("moc.tset"), and the LIKE pattern is the
                // escaped "moc.tset." followed by "%".
                return String.format(
                        " (%s = '%s' OR %s LIKE '%s') ",
                        fullField,
                        reverse ? value.substring(0, value.length() - 1) : value.substring(1),
                        fullField,
                        reverse ?
                                CommonUtils.escapeLike(value) + ANY_SYMBOLS :
                                ANY_SYMBOLS + CommonUtils.escapeLike(value)
                );
            } else {
                // The exact match uses no LIKE, so the value is not escaped; it is reversed when
                // reverse is set.
                return String.format(" (%s = '%s') ", fullField, value);
            }
        } else {
            return "(1)";
        }
    }

    public static String getNestedDomainClause(String domain, String tablePrefix) {
        // Defaults to column "domain" with reverse-stored values.
        return getNestedDomainClause(domain, tablePrefix, DOMAIN, true);
    }

    /**
     * Each element follows the leading-dot convention of the single-domain overload, and the
     * results are ORed. Any element that yields "(1)" makes the whole condition true.
     */
    public static String getNestedDomainClause(String tablePrefix, String domainField, Collection<String> domains, boolean reverse) {
        if (domains == null || domains.isEmpty()) {
            return "(1)";
        }

        StringBuilder result = new StringBuilder();
        for (String domain : domains) {
            if (result.length() > 0) {
                result.append(" OR ");
            }
            result.append(getNestedDomainClause(domain, tablePrefix, domainField, reverse));
        }
        result.insert(0, " (").append(") ");

        return result.toString();
    }

    public static String getNestedDomainClause(String tablePrefix, String domainField, Collection<String> domains) {
        return getNestedDomainClause(tablePrefix, domainField, domains, false);
    }


    /**
     * Проверяет домен на соответствие (равенство либо вложенность) маске
     *
     * @param domain полный домен вида domain1.domain2.domain3
     * @param filter маска домена
     * @return true если домен подходит фильтру
     */
    public static boolean isEqualsOrNested(String domain, String filter) {
        // A null domain never matches, and a null filter matches everything. A leading-dot filter
        // accepts the bare domain or any subdomain: ".test.com" accepts "test.com" and
        // "a.test.com" but not "atest.com". Comparison is case-sensitive.
        if (domain == null) {
            return false;
        }
        if (filter == null) {
            return true;
        }
        if (filter.startsWith(DOT)) {
            return domain.equals(filter.substring(1)) || domain.endsWith(filter);
        } else {
            return domain.equals(filter);
        }
    }

    /**
     * Получить родительский домен
     * @param domain напр sub.test.com
     * @return напр test.com
     */
    public static String getParentDomain(String domain) {
        // Drops the first label: "sub.test.com" gives "test.com" and "test.com" gives "com". The
        // result is null when there is no dot, when the name starts with a dot, or when the only
        // dot found first is the last character.
        int dot = domain.indexOf(".");
        if (dot > 0 && dot < domain.length() - 1) {
            return domain.substring(dot + 1);
        } else {
            return null;
        }
    }

    /**
     * Создает регулярное выражение для домена с указанием всех уровней его родителей
     *
     * @param fulldomain Пример: sub.test.com  вернет sub.test.com +test.com + com
     * @return
     */
    public static String getDomainAndParentRegex(String fulldomain) {
        // Null or empty input is returned unchanged. Labels are inserted without regex escaping,
        // so the input should contain only characters DOMAIN_REGEX allows.
        if (fulldomain == null || fulldomain.isEmpty()) {
            return fulldomain;
        }
        // One "(" is opened per non-last label, and each non-last label closes its own optional
        // group. Because the groups nest, a label can appear only if every label to its right also
        // appears.
        String[] split = fulldomain.split(SYMBOL_DOT);
        StringBuilder sb = new StringBuilder("^");
        for (int i = 0; i < split.length - 1; i++)
            sb.append("(");

        for (int i = 0; i < split.length - 1; i++) {
            sb.append(split[i]);
            sb.append("\\.)?");
        }
        sb.append(split[split.length - 1]);
        sb.append("$");
        return sb.toString();
    }

    /**
     * Создает регулярное выражение для домена и всех его вложенных доменов
     *
     * @param fulldomain Пример: test.com  вернет test.com + *.test.com
     * @return
     */
    public static String getDomainAndChildRegex(String fulldomain) {
        if (fulldomain == null || fulldomain.isEmpty()) {
            return fulldomain;
        }
        // For example, "test.com" gives "^(.+\.)?test\.com$". Empty labels are skipped, so
        // ".test.com" (split into "", "test", "com") gives the same regex.
        String[] split = fulldomain.split(SYMBOL_DOT);
        StringBuilder sb = new StringBuilder("^(.+\\.)?");
        for (int i = 0; i < split.length - 1; i++) {
            if (split[i].length() == 0) {
                continue;
            }
            sb.append(split[i]);
            sb.append("\\.");
        }
        sb.append(split[split.length - 1]);
        sb.append("$");
        return sb.toString();
    }

    /**
     * Проверка того, что домен является сыном родителя
     * @param parent напр. test.com
     * @param child напр. sub.test.com
     * @throws CyberixException если проверка не прошла
     */
    public static void isFirstChild(String parent, String child) throws CyberixException {
        // Null input throws INCORRECT_DOMAIN with the child as detail. For parent "test.com",
        // "sub.test.com" passes the suffix check and has 3 = 2 + 1 labels. "a.sub.test.com" fails
        // the count and "subtest.com" fails the suffix, both throwing INCONSISTENT_DOMAIN. Returns
        // normally on success.
        if (parent == null || child == null) {
            throw CyberixException.localized(ErrorCode.INCORRECT_DOMAIN, child);
        }
        if (!child.endsWith(DOT + parent)) {
            throw CyberixException.localized(ErrorCode.INCONSISTENT_DOMAIN);
        }
        String[] parentSplt = parent.split(SYMBOL_DOT);
        String[] childSplt = child.split(SYMBOL_DOT);

        if (childSplt.length != parentSplt.length + 1) {
            throw CyberixException.localized(ErrorCode.INCONSISTENT_DOMAIN);
        }
    }

    /**
     * Содержит ли строка только имя домена
     * @param dom
     * @return
     */
    public static boolean isDomain(String dom) {
        // Null is never a domain.
        return (dom != null && domPattern.matcher(dom).matches());
    }

    /**
     * List of domains to list of domain filters. With leading dot, if they haven't it.
     * @param domains
     * @return
     */
    public static Collection<String> domainsToFilters(Collection<String> domains) {
        // domains must be non-null. The order is kept and a dot is added only where missing.
        ArrayList<String> filters = new ArrayList<>(domains.size());
        for (String domain : domains) {
            if (domain.startsWith(".")) {
                filters.add(domain);
            } else {
                filters.add("." + domain);
            }
        }
        return filters;
    }

    /**
     * Converts list of domain filters to java regexp.
     * Treats only regexp that domainsToFilters can produce.
     * @param domains - result of domainsToFilters
     */
    public static Pattern domainsToRegexp(Collection<String> domains) {
        // Dots are escaped first, then a leading "\." is replaced by "(.+\.)?", so ".test.com"
        // becomes "(.+\.)?test\.com" and matches "test.com" and any subdomain. A filter without a
        // leading dot matches exactly. Alternatives are joined with "|" and anchored as "^(...)$".
        // An empty collection gives "^()$", which matches only the empty string.
        StringBuilder sb = new StringBuilder();
        for (String domain : domains) {
            if (sb.length() != 0) {
                sb.append('|');
            }
            sb.append('(');
            sb.append(domain.replaceAll("\\.", "\\\\.").replaceAll("^\\\\.", "(.+\\\\.)?"));
            sb.append(')');
        }
        sb.insert(0, "^(");
        sb.append(")$");
        return Pattern.compile(sb.toString());
    }

    /**
     * Возвращает корневой домен
     * @return String
     */
    public static String getRootDomainName() {
        // If storage throws, the error is logged and null is returned, so callers must handle a
        // null root.
        String root = null;
        try {
            root = Northbound.getInstance().getBean(DomainStorage.class).getRootDomainName();
        } catch (CyberixException e) {
            Log.l.error("Error: ", e);
        }
        return root;
    }

    /**
     * Transform string domain (leading dot means nested domains too)
     * to object for usage in ems.
     * @param domain
     * @return
     */
    public static NbiDomainFilter toDomainFilter(String domain) {
        // Null in gives null out. A leading dot becomes the nested flag, with the dot removed from
        // the name.
        if (domain != null) {
            if (domain.startsWith(".")) {
                return new NbiDomainFilter(domain.substring(1), true);
            } else {
                return new NbiDomainFilter(domain, false);
            }
        }
        return null;
    }

    /**
     * ordinalIndexOf finds the subcount-th dot (1-based), and the prefix before it is returned.
     * "moc.tset.bus" with 2 gives "moc.tset". With fewer dots, or a subcount of 0 or less, the
     * whole string is returned.
     */
    public static String getUpperReverseDomain(String str, int subcount) {
        int idx = StringUtils.ordinalIndexOf(str, DOT, subcount);
        if (idx > -1) {
            return str.substring(0, idx);
        }
        return str;
    }

    /**
     * Finds the leading labels shared by all domains, comparing prefixes from two labels upward; r
     * keeps the smallest label count at which prefixes differed. For ["moc.tset.a", "moc.tset.b"],
     * j=2 matches, j=3 differs, so r=3 and the result is the prefix before the 2nd dot,
     * "moc.tset". An empty collection gives "". A single domain leaves r at MAX_VALUE and returns
     * the whole string.
     */
    public static String getCommonDomain(Collection<String> domains) {
        if (domains.isEmpty()) {
            return "";
        }
        int r = Integer.MAX_VALUE;
        Iterator<String> iter = domains.iterator();
        String curdomain = iter.next();
        while (iter.hasNext()) {
            String domain = iter.next();
            // Comparison starts at two labels, so the first label of the first domain is always
            // kept: ["moc.a", "ten.b"] differ at j=2 and return "moc".
            int j = 2;
            while (j <= r) {
                String s1 = getUpperReverseDomain(domain, j);
                String s2 = getUpperReverseDomain(curdomain, j);
                if (!s1.equals(s2)) {
                    if (j < r) {
                        r = j;
                    }
                    break;
                }
                // Both prefixes are whole strings and equal, so the domains are identical and no
                // narrower r is found.
                if (s1.equals(domain) && s2.equals(curdomain)) {
                    break;
                }
                j++;
            }
            // At r=2 only the first label remains, so further domains cannot change the result.
            if (r <= 2) {
                break;
            }
        }
        return getUpperReverseDomain(curdomain, r-1);
    }

	/**
	 * Проверяет доступность переданных доменов для роли.
	 * Если домены не переданы, возвращаются фильтры по всем доменам роли.
	 */
	public static ErrorCodeWith<List<NbiDomainFilter>> lookupDomains(NbiDomainFilter[] domains, UserDetails role) {
		// With no filters, one nested filter is returned for each role domain; role.getDomains()
		// must be non-null here.
		if (domains == null || domains.length == 0) {
			return new ErrorCodeWith<>(
				role.getDomains().stream()
					.map(s -> new NbiDomainFilter(s, true))
					.collect(Collectors.toList())
			);
		}
		for (NbiDomainFilter domainFilter : domains) {
			// Each filter name is checked for syntax, existence and rights without parent
			// allowance; the first failure is returned at once.
			DomainR domainR = checkDomainR(domainFilter.getName(), role, false, true);
			if (domainR.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
				return new ErrorCodeWith<>(domainR.getResponse());
			}
		}
		// Arrays.asList returns a fixed-size list backed by the caller's array.
		return new ErrorCodeWith<>(Arrays.asList(domains));
	}

    /**
     * Depth-first, each domain is listed before its children. The full name is the element's name
     * plus "." plus the parent's full name, so root "com" gives "com" and its child "test" gives
     * "test.com". The type is read from the domain_type parameter.
     */
    public static List<NbiDomain2> getFullDomains(TreeElement<Domain> element, String parent) {
        List<NbiDomain2> result = new ArrayList<>();

        Domain domain = element.getElement();
        StringBuilder fullDomain = new StringBuilder(domain.getName());
        if (parent != null) {
            fullDomain.append(".").append(parent);
        }
        NbiDomain2 entry = new NbiDomain2();
        entry.setDomain(fullDomain.toString());
        entry.setDescr(domain.getDescr());
        entry.setType(domain.getParam(DomainProperty.domain_type.name()));
        result.add(entry);
        if (element.getLeafs() != null) {
			for (TreeElement<Domain> leaf : element.getLeafs()) {
				result.addAll(getFullDomains(leaf, fullDomain.toString()));
			}
        }
        return result;
    }

    /**
     * Reverses the order of labels, not characters: "sub.test.com" gives "com.test.sub", unlike
     * the character reversal in the clause builders. StringUtils.split drops empty tokens, so
     * ".a.b" gives "b.a"; null input gives null.
     */
    public static String reverseDomain(final String source) {
        final String[] parts = StringUtils.split(source, ".");
        ArrayUtils.reverse(parts);
        return StringUtils.join(parts, ".");
    }
}
