/*
 * Rebuilds where a user or a device stayed. A SQL WHERE clause and a positional parameter list are
 * built step by step: the period, the caller's role clause, the user name or MAC, an optional
 * nested domain clause and an optional SSID type. RadiusStorage.searchAccountingListWONas then
 * returns sessions in start order. merge folds these sessions into stays, and the stays are
 * reversed if needed and paged by START_INDEX and COUNT.
 */
package org.cyberix.radius.nbi.commander.statistic;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.NbiAcct;
import org.cyberix.radius.nbi.object.response.locationHistory.NbiLocationHistoryItem;
import org.cyberix.radius.nbi.object.response.locationHistory.NbiLocationHistoryResponse;
import org.cyberix.radius.nbi.object.ssid.SsidType;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Where a user (TRACK_TYPE user: USER_NAME) or a device (TRACK_TYPE mac: MAC) stayed between TIME_START
 * and TIME_END, at the access points of DOMAIN and of the SSID type SSID_TYPE: consecutive sessions at
 * one access point, apart by no more than PAUSE_BETWEEN_SESSIONS seconds, make one stay. COUNT stays
 * from START_INDEX in ORDER_TYPE of time; QUERY_TOTAL asks for the total too.
 */
@Component
@Lazy
public class RetrieveUserLocationHistoryCommander extends StatisticCommander<NbiLocationHistoryResponse> {

    @Override
    public NbiLocationHistoryResponse handle(INbiRequest request) throws CyberixException {
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        // The role clause is always applied, even when no DOMAIN is given.
        StringBuilder where = new StringBuilder("WHERE acctstarttime >= ? AND acctstarttime < ? AND ")
                .append(DomainUtils.getReverseDomainClause(role));
        List<Object> params = new ArrayList<>();
        // The parameters are positional and must stay in the same order as the ? placeholders:
        // start, end, key, then the SSID type number if one is used.
        params.add(Timestamp.from(getMandatoryTime(request, NbiRequestKey.TIME_START)));
        Instant end = getTime(request, NbiRequestKey.TIME_END);
        // A missing TIME_END means now, while TIME_START is mandatory.
        params.add(Timestamp.from(end == null ? Instant.now() : end));
        // Any TRACK_TYPE other than "mac" in any case, including none, tracks by user name.
        boolean byMac = "mac".equalsIgnoreCase(request.getStringParam(NbiRequestKey.TRACK_TYPE, null));
        // The MAC is brought into the database format before it is compared with callingstationid.
        String key = byMac ? CommonUtils.dbFormatMac(request.getStringParam(NbiRequestKey.MAC, null))
                : request.getStringParam(NbiRequestKey.USER_NAME, null);
        // An empty key returns PARAM_NOT_SPECIFIED naming "mac" or "username", and no query runs.
        if (CommonUtils.isEmpty(key)) {
            return new NbiLocationHistoryResponse(NbiResponse.localized(ErrorCode.PARAM_NOT_SPECIFIED,
                    byMac ? "mac" : "username"));
        }
        where.append(byMac ? " AND callingstationid = ?" : " AND username = ?");
        params.add(key);
        String domain = request.getStringParam(NbiRequestKey.DOMAIN, null);
        if (!CommonUtils.isEmpty(domain)) {
            // If the domain check returns a code other than success, that response is returned as
            // is. The nested domain clause added next needs no parameters of its own.
            NbiResponse check = DomainUtils.checkDomainWithDotR(domain, role, false, true).getResponse();
            if (check.getCode() != ErrorCode.SUCCESS.getCode()) {
                return new NbiLocationHistoryResponse(check);
            }
            where.append(" AND ").append(DomainUtils.getNestedDomainClause(domain, null, "acctapdomain", true));
        }
        String type = request.getStringParam(NbiRequestKey.SSID_TYPE, null);
        // An SSID_TYPE that getByNameOrNumber does not resolve adds no filter, so every type is
        // returned.
        if (!CommonUtils.isEmpty(type) && SsidType.getByNameOrNumber(type) != null) {
            where.append(" AND ssidtype = ?");
            params.add(SsidType.getByNameOrNumber(type).getNumber());
        }
        where.append(" ORDER BY acctstarttime");
        // PAUSE_BETWEEN_SESSIONS is given in seconds and turned into milliseconds. For example,
        // 300 becomes 300000, and the default of 0 merges only sessions that touch or overlap. A
        // non-numeric value throws NumberFormatException.
        List<NbiLocationHistoryItem> stays = merge(getRadiusStorage().searchAccountingListWONas(where.toString(),
                params.toArray()), 1000L * Long.parseLong(request.getStringParam(NbiRequestKey.PAUSE_BETWEEN_SESSIONS, "0")));
        // Stays are reversed only after merging, because merge relies on ascending start order.
        // Any ORDER_TYPE that begins with "desc", in any case, is enough.
        if (request.getStringParam(NbiRequestKey.ORDER_TYPE, "").toLowerCase().startsWith("desc")) {
            java.util.Collections.reverse(stays);
        }
        Integer count = request.getParam(NbiRequestKey.COUNT);
        Integer offset = request.getParam(NbiRequestKey.START_INDEX);
        // For example, with 10 stays, START_INDEX 8 and COUNT 5, from is 8 and to is min(13, 10),
        // so two stays are returned. A START_INDEX of 15 gives an empty page, and a negative one
        // is treated as 0.
        int from = Math.max(0, Math.min(offset == null ? 0 : offset, stays.size()));
        // A missing, zero or negative COUNT returns everything from the offset onward.
        int to = count == null || count <= 0 ? stays.size() : Math.min(from + count, stays.size());
        // The total counts merged stays, not sessions, and is null unless QUERY_TOTAL is exactly
        // Boolean.TRUE.
        return new NbiLocationHistoryResponse(stays.subList(from, to).toArray(new NbiLocationHistoryItem[0]),
                Boolean.TRUE.equals(request.getParam(NbiRequestKey.QUERY_TOTAL)) ? stays.size() : null);
    }

    /** Sessions in start order, joined while the access point stays and the pause is short enough. */
    private static List<NbiLocationHistoryItem> merge(List<NbiAcct> sessions, long pause) {
        // Only the newest stay is ever extended, so a session that returns to an earlier access
        // point after a visit elsewhere starts a new stay.
        List<NbiLocationHistoryItem> stays = new ArrayList<>();
        NbiLocationHistoryItem last = null;
        for (NbiAcct session : sessions) {
            // A session without a stop time is treated as ending at its start.
            Calendar stop = session.getStopTime() != null ? session.getStopTime() : session.getStartTime();
            // A session is joined to the last stay when the NAS IP and access point MAC are equal
            // (two nulls count as equal) and the gap from that stay's stop is at most the pause.
            // For example, a stay ending at 10:30 and a session at the same AP starting at 10:32
            // have a gap of 120000 ms, which joins under a 300000 ms pause. An overlapping session
            // has a negative gap and always joins.
            if (last != null && Objects.equals(last.getNasIp(), session.getNasIP())
                    && Objects.equals(last.getApMac(), session.getNasMac())
                    && session.getStartTime().getTimeInMillis() - last.getStopTime().getTimeInMillis() <= pause) {
                // The stop time is only moved forward, so a short session inside a longer one does
                // not cut the stay.
                if (stop.after(last.getStopTime())) {
                    last.setStopTime(stop);
                }
                continue;
            }
            // A new stay takes the user name, device MAC and AP of the session that opens it.
            // Later joined sessions only extend its stop time.
            last = new NbiLocationHistoryItem(session.getUsername(), session.getUserMAC(), session.getNasIP(),
                    session.getNasMac(), session.getStartTime(), stop);
            stays.add(last);
        }
        return stays;
    }
}
