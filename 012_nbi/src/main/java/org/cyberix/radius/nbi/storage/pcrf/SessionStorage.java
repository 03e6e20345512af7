/*
 * Counts RADIUS sessions in one MySQL table by status, for statistics graphs. getSessionStat runs
 * one COUNT query per requested Types constant. For each type it picks that type's status
 * predicate, and appendOtherParams adds equality, domain and called-station filters with their
 * bind values. The caller's role domain REGEXP follows unless the caller is a superuser, and the
 * user-name substring match from getUsernameExp comes last. Placeholders and the args list are
 * filled in the same order, so positional binding lines up, and each count becomes one labelled
 * item of the response.
 */
package org.cyberix.radius.nbi.storage.pcrf;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiRadiusItemGraphArray;
import org.cyberix.radius.nbi.object.response.NbiRadiusItemGraphSingle;
import org.cyberix.radius.nbi.object.response.statistic.NbiGraphItemResponse;
import org.cyberix.radius.nbi.storage.MySqlStorage;
import org.cyberix.radius.nbi.tools.DomainUtils;

public class SessionStorage extends MySqlStorage {
    /**
     * Each constant picks one status predicate in getSessionStat, and its name labels that count
     * in the response.
     */
    public enum Types {
        total_stored,
        expired,
        closed_await_delete,
        rejected,
        accepted,
        active,
        opened,
        active_unique
    }
    /**
     * These strings are SQL predicates joined into WHERE clauses; a session counts as open while
     * auth_status is unset or 0.
     */
    private final String openSession = "(auth_status IS NULL OR auth_status = 0)";
    private final String acceptedSession = "auth_status = 1";
    private final String rejectedSession = "auth_status = 2";
    private final String closedSession = "stop_date IS NOT NULL";
    private final String activeSession = "auth_status = 1 AND stop_date IS NULL";
    /**
     * Expired means authorized more than session_timeout seconds ago, e.g. auth_date 120 s ago
     * with session_timeout 60 matches; rows lacking either value never match.
     */
    private final String expiredSession = "session_timeout IS NOT NULL AND auth_date IS NOT NULL AND auth_date < NOW() - INTERVAL session_timeout SECOND";

    /**
     * Format pattern in which %% yields a literal %, so user bob becomes %bob%, a substring LIKE
     * match.
     */
    private final String usernameCsSearch = "%%%s%%";

    /**
     * Returns one item per type, in iteration order; a type whose query yields no row is left out.
     * Each type opens its own connection and rebuilds the filters from params, so params must be
     * non-null; failures surface as CyberixException.
     */
    public NbiGraphItemResponse getSessionStat(Collection<Types> types, NbiParameter[] params, UserDetails role) throws CyberixException {
        ArrayList<NbiRadiusItemGraphSingle> list = new ArrayList<>();
        for (Types type : types) {
            try {
                String query = "SELECT COUNT(*) FROM ";
                StringBuilder where;
                switch (type) {
                    case opened -> where = new StringBuilder(openSession);
                    case accepted -> where = new StringBuilder(acceptedSession);
                    case rejected -> where = new StringBuilder(rejectedSession);
                    case closed_await_delete -> where = new StringBuilder(closedSession);
                    // No predicate: counts every stored row unless the filters or the role check
                    // add one.
                    case total_stored -> where = new StringBuilder();
                    case active -> where = new StringBuilder(activeSession);
                    case expired -> where = new StringBuilder(expiredSession);
                    case active_unique -> {
                        where = new StringBuilder(activeSession);
                        // Counts distinct user names among active sessions rather than rows.
                        query = "SELECT COUNT(DISTINCT %s) FROM ".formatted(Fields.user_name.name());
                    }
                    default -> throw CyberixException.localized(ErrorCode.INCORRECT_SSID_ATTRIBUTE_VALUE, type.name(), "type");
                }
                // values bound to the "?" placeholders of the query, in order
                List<String> args = new ArrayList<>();
                // Filters go first, so their placeholders come before the user-name one added
                // below, matching the order of args.
                appendOtherParams(params, where, args);
                Log.l.debug("UserDetails: %s", role);
                // the role domain check holds for every caller but a superuser, ignore_empty_domain or not
                if (!role.isSuperuser()) {
                    // The role regex is written into the SQL text, not bound, so it adds nothing
                    // to args and does not shift placeholder positions.
                    String regex = "%s REGEXP '%s'".formatted(Fields.ap_domain.name(), role.getRoleDomainRegex());
                    if (!where.isEmpty()) {
                        where.append(" AND ");
                    }
                    where.append(regex);
                }
                var selectQuery = new StringBuilder(query).append(getTableName());
                var usernameExp = getUsernameExp(params);
                if (usernameExp != null) {
                    if (!where.isEmpty()) {
                        where.append(" AND ");
                    }
                    where.append(Fields.user_name).append(" LIKE ?");
                    args.add(usernameExp);
                }
                // With no predicate at all the query has no WHERE, e.g. total_stored for a
                // superuser with no filters.
                if (! where.isEmpty()) {
                    selectQuery.append(" WHERE ").append(where);
                }
                try (Connection connection = getConnectionPool().getConnection();
                     PreparedStatement preparedStatement = connection.prepareStatement(selectQuery.toString())) {
                    // JDBC parameter indexes start at 1, hence i + 1.
                    for (int i = 0; i < args.size(); i++) {
                        preparedStatement.setString(i + 1, args.get(i));
                    }
                    try (ResultSet resultSet = preparedStatement.executeQuery()) {
                        // COUNT yields one row; the guard only skips an empty result.
                        if (resultSet.next()) {
                            list.add(new NbiRadiusItemGraphSingle(type.name(), resultSet.getInt(1)));
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                Log.l.error("Invalid type", e);
                throw CyberixException.localized(ErrorCode.INCORRECT_REQUEST_PARAM, "type");
            } catch (Exception e) {
                throw new CyberixException(e);
            }
        }
        return new NbiGraphItemResponse(new NbiRadiusItemGraphArray(list.toArray(new NbiRadiusItemGraphSingle[list.size()])));
    }

    /**
     * Appends one AND-joined predicate per parameter to where and its bind values to args. Each
     * name must match a Fields constant; an unknown name, or a null value in a domain filter, is
     * logged and rethrown as INCORRECT_SSID_ATTRIBUTE_VALUE carrying that value and name.
     */
    private void appendOtherParams(NbiParameter[] params, StringBuilder where, List<String> args) throws Exception {
        for (var par : params) {
            try {
                // Only Fields constant names reach the SQL text as column names; in this method
                // every value goes through a placeholder.
                Fields field = Fields.valueOf(par.getName());
                var value = par.getValue();
                switch (field) {
                    case ap_domain, user_domain, tariff_domain -> {
                        if (where.length() != 0) {
                            where.append(" AND ");
                        }
                        // A leading dot selects the domain and its children through a pattern from
                        // DomainUtils.getDomainAndChildRegex; otherwise the match is exact.
                        if (value.startsWith(".")) {
                            String regex = "%s REGEXP ?".formatted(field);
                            where.append(regex);
                            args.add(DomainUtils.getDomainAndChildRegex(value));
                        } else {
                            // Replaces each backslash plus the character after it with a dot, so
                            // a\.b is compared as a.b.
                            String domain = value.replaceAll("\\\\.", "\\.");
                            where.append(String.join("", par.getName(), " = ?"));
                            args.add(domain);
                        }
                    }
                    case ignore_empty_domain -> {
                        // accepted; the role domain check in getSessionStat holds all the same
                    }
                    case calledstationid -> {
                        if (value != null) {
                            if (where.length() != 0) {
                                where.append(" AND ");
                            }
                            where.append("%s LIKE ?".formatted(field));
                            // Matches the value after a prefix holding five hyphens and a colon,
                            // e.g. Guest matches AA-BB-CC-DD-EE-FF:Guest; a null value adds no
                            // filter.
                            args.add("%-%-%-%-%-%:" + value);
                        }
                    }
                    case user_name -> {
                        // matched by substring in getSessionStat
                    }
                    // Any other field becomes an exact equality on the column of the same name.
                    default -> {
                        if (where.length() != 0) {
                            where.append(" AND ");
                        }
                        where.append(String.join("", par.getName(), " = ?"));
                        args.add(value);
                    }
                }
            } catch (Exception e) {
                Log.l.error("Invalid filter: %s", par);
                throw CyberixException.localized(ErrorCode.INCORRECT_SSID_ATTRIBUTE_VALUE, par.getValue(), par.getName());
            }
        }
    }

    /**
     * Returns the first user_name value wrapped for substring matching (bob gives %bob%), or null
     * when absent. It runs after appendOtherParams, which has already rejected unknown names.
     */
    private String getUsernameExp(NbiParameter[] params) {
        for (var par : params) {
            if (Fields.valueOf(par.getName()) == Fields.user_name) {
                return String.format(usernameCsSearch, par.getValue());
            }
        }
        return null;
    }

    /**
     * Names serve both as accepted filter names and, apart from ignore_empty_domain, as column
     * names written into the SQL.
     */
    public enum Fields {
        ap_domain,
        ap_id,
        ssid_name,
        user_name,
        user_domain,
        nas_ip,
        mac,
        tariff,
        tariff_domain,
        calledstationid,
        ignore_empty_domain /* accepted, but it does not lift the REGEXP check against the role domain */
    }
}
