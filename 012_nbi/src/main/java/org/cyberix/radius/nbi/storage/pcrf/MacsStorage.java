/*
 * Stores and queries bindings of MACs to accounts in one Mongo collection, one document per MAC.
 * Writes upsert by MAC. Reads build an AND of the conditions from the non-null arguments and map
 * each document into a MacAccount. Dates are written as ISO offset date-time strings by format and
 * read back by parse, so the range filters compare those strings.
 */
package org.cyberix.radius.nbi.storage.pcrf;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.pcrf.MacAccount;
import org.cyberix.radius.nbi.object.request.DateRange;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

import com.mongodb.client.FindIterable;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Sorts;

/**
 * MAC addresses bound to RADIUS accounts for the PCRF's MAC authentication (bean
 * pcrfMacsStorage): one document per MAC with user_name, user_domain, expires and last_activity
 * (ISO date-times, as the PCRF reads them) and open_timeout.
 */
public class MacsStorage extends MongoStorage {

    /** Binds the MAC to the account, replacing an earlier binding of the MAC. */
    public void insertMac(String mac, String username, String domain, Calendar expires, Integer openTimeout)
            throws CyberixException {
        // A null expires or openTimeout is stored as a null field. The document has no
        // last_activity, so replacing an existing binding drops any stored last_activity.
        Document doc = new Document(JsonMsgLabel.mac.name(), mac)
                .append(JsonMsgLabel.user_name.name(), username)
                .append(JsonMsgLabel.user_domain.name(), domain)
                .append(JsonMsgLabel.expires.name(), format(expires))
                .append(JsonMsgLabel.open_timeout.name(), openTimeout);
        // With upsert, the document is inserted when no document has the MAC, and otherwise the
        // first match is replaced whole.
        getCollection2().replaceOne(Filters.eq(JsonMsgLabel.mac.name(), mac), doc, new ReplaceOptions().upsert(true));
    }

    /**
     * Both the name and the domain must match exactly. The result is an empty list when nothing
     * matches.
     */
    public List<MacAccount> getByAccount(String username, String domain) throws CyberixException {
        return toList(getCollection2().find(Filters.and(Filters.eq(JsonMsgLabel.user_name.name(), username),
                Filters.eq(JsonMsgLabel.user_domain.name(), domain))));
    }

    /**
     * A page of bindings (page counts from 1, count 0 = all) matching the filters given (MAC
     * prefix, user name, domain regex, date ranges), sorted by a field, with the total found.
     */
    public CyberixPair<List<MacAccount>, Long> find(String mac, String username, String domainRegex,
                                                    DateRange lastActivity, DateRange expires, String orderField,
                                                    String orderType, Integer count, Integer page) throws CyberixException {
        // Each non-null argument adds one condition. With none, the empty document matches every
        // binding.
        List<Bson> filters = new ArrayList<>();
        if (mac != null) {
            // Pattern.quote makes the MAC text a literal, anchored prefix, so "aa:bb" matches
            // "aa:bb:cc:dd:ee:ff".
            filters.add(Filters.regex(JsonMsgLabel.mac.name(), "^" + Pattern.quote(mac)));
        }
        if (username != null) {
            filters.add(Filters.eq(JsonMsgLabel.user_name.name(), username));
        }
        if (domainRegex != null) {
            // The domain regex is used as given, without an anchor.
            filters.add(Filters.regex(JsonMsgLabel.user_domain.name(), domainRegex));
        }
        addRange(filters, JsonMsgLabel.last_activity.name(), lastActivity);
        addRange(filters, JsonMsgLabel.expires.name(), expires);
        Bson filter = filters.isEmpty() ? new Document() : Filters.and(filters);
        // The default sort field is mac. Any orderType other than DESC, including null, sorts
        // ascending.
        String field = orderField == null ? JsonMsgLabel.mac.name() : orderField;
        FindIterable<Document> found = getCollection2().find(filter)
                .sort("DESC".equalsIgnoreCase(orderType) ? Sorts.descending(field) : Sorts.ascending(field));
        // Paging applies only when count is positive: page 3 with count 20 skips 40 and takes 20.
        // The page must then be non-null, because unboxing a null page throws.
        if (count != null && count > 0) {
            found = found.skip(count * (page - 1)).limit(count);
        }
        // A second query counts every match of the filter, ignoring skip and limit, to give the
        // total.
        return new CyberixPair<>(toList(found), getCollection2().count(filter));
    }

    /**
     * Both bounds are inclusive and either may be missing. A null range adds nothing.
     */
    private static void addRange(List<Bson> filters, String field, DateRange range) {
        if (range != null && range.getFrom() != null) {
            filters.add(Filters.gte(field, format(range.getFrom())));
        }
        if (range != null && range.getTo() != null) {
            filters.add(Filters.lte(field, format(range.getTo())));
        }
    }

    /**
     * A missing field becomes null. Expires or last_activity text that is not in the ISO offset
     * form makes parse throw.
     */
    private static List<MacAccount> toList(FindIterable<Document> docs) {
        List<MacAccount> result = new ArrayList<>();
        for (Document doc : docs) {
            MacAccount account = new MacAccount();
            account.setMac(doc.getString(JsonMsgLabel.mac.name()));
            account.setUsername(doc.getString(JsonMsgLabel.user_name.name()));
            account.setDomain(doc.getString(JsonMsgLabel.user_domain.name()));
            account.setExpires(parse(doc.getString(JsonMsgLabel.expires.name())));
            account.setLastActivity(parse(doc.getString(JsonMsgLabel.last_activity.name())));
            account.setOpenTimeout(doc.getInteger(JsonMsgLabel.open_timeout.name()));
            result.add(account);
        }
        return result;
    }

    /**
     * The cast requires a GregorianCalendar. The local time is kept with its offset, not converted
     * to UTC: 10:00 at +03:00 is written as 10:00:00+03:00.
     */
    private static String format(Calendar calendar) {
        return calendar == null ? null
                : ((GregorianCalendar) calendar).toZonedDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /**
     * Reverses format. The parsed offset becomes the calendar's time zone.
     */
    private static Calendar parse(String text) {
        return text == null ? null : GregorianCalendar.from(ZonedDateTime.parse(text));
    }
}
