/*
 * Stores OTT links as MongoDB documents in the collection from getCollection2, with mac, esr_ip,
 * ipsec_login, ipsec_pass, create_date and the optional ap_domain and key fields. init builds the
 * password generator and the linkParams list. That list decides both which request parameters
 * createOttLink writes and which fields parseLink reports as parameters, so init must run before
 * those methods. Lookups normalise MACs with dbFormatMac, and listing applies skip, limit and a
 * role-based domain restriction. Deletion matches MACs, domains or other key values, and the
 * counting methods report link totals per ESR.
 */
package org.cyberix.radius.nbi.storage.ott;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.commons.text.CharacterPredicates;
import org.apache.commons.text.RandomStringGenerator;
import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonRegularExpression;
import org.bson.Document;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.ott.link.DeleteOttLinkCmd;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ott.NbiOttLinkListResponse;
import org.cyberix.radius.nbi.object.ott.OttLink;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.pcrf.urlFilters.NbiStringList;
import org.cyberix.radius.nbi.storage.pcrf.MongoStorage;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

public class OttXauthStorage extends MongoStorage {

    private static final String FREE_FILTER = "free_filter";
    private static final String SLASH = "/";
    /**
     * Closes the JavaScript expression used by deleteOttLink. SLASH, a regex and this suffix form
     * /regex/.exec(this.ap_domain)!=null, which is true when the document's ap_domain matches.
     */
    private static final String AP_DOMAIN = "/.exec(this.ap_domain)!=null";
    private RandomStringGenerator randomStringGenerator;
    /**
     * Field names treated as optional link parameters; filled in init.
     */
    private List<String> linkParams;
    /**
     * Parameter name that asks createOttLink for a template only.
     */
    private static final String ONLY_CHECK = "onlyCheck";

    @PostConstruct
    public void init() {
        // Generated passwords need a cryptographically strong source
        SecureRandom random = new SecureRandom();
        // The letter and digit predicates keep only alphanumeric characters for the 24-character
        // passwords.
        randomStringGenerator = new RandomStringGenerator.Builder()
                .withinRange(48, 122)
                .filteredBy(CharacterPredicates.LETTERS, CharacterPredicates.DIGITS)
                .usingRandom(random::nextInt)
                .build();

        linkParams = new ArrayList<>();
        linkParams.add(JsonMsgLabel.ap_domain.name());
        linkParams.add(JsonMsgLabel.key.name());
    }

    /**
     * Returns the first document whose mac equals the formatted argument, or null when none
     * matches.
     */
    public OttLink getOttLink(String mac) throws CyberixException {
        Document filter = new Document();
        String frmMac = CommonUtils.dbFormatMac(mac);
        filter.put(JsonMsgLabel.mac.name(), frmMac);
        FindIterable<Document> docs = getCollection2().find(filter);
        if (docs == null) {
            return null;
        }
        MongoCursor<Document> iterator = docs.iterator();
        if (iterator.hasNext()) {
            return parseLink(iterator.next());
        }
        return null;
    }

    /**
     * Each recognised parameter sets one field of a single filter document, so a repeated name
     * overwrites the earlier value. ap_domain goes through DomainUtils.domainsToRegexp, key and
     * esr_ip match exactly, and mac uses the prefix regex from Convert.dbMacPrefixRegex.
     */
    public NbiOttLinkListResponse getOttLinks(UserDetails role, NbiParameterArray par) throws CyberixException {

        // These are the defaults; a value that does not parse is logged, and the default is kept.
        int skip = 0;
        int limit = 100;

        Document filter = new Document();

        if (par != null && par.getParameter() != null) {
            for (NbiParameter p : par.getParameter()) {
                if ("skip".equals(p.getName())) {
                    try {
                        skip = Integer.parseInt(p.getValue());
                    } catch (NumberFormatException ne) {
                        Log.l.error("Invalid skip value", ne);
                    }
                } else if ("limit".equals(p.getName())) {
                    try {
                        limit = Integer.parseInt(p.getValue());
                    } catch (NumberFormatException ne) {
                        Log.l.error("Invalid limit value", ne);
                    }
                } else if (JsonMsgLabel.ap_domain.name().equals(p.getName())) {

                    filter.put(JsonMsgLabel.ap_domain.name(),
                            DomainUtils.domainsToRegexp(Collections.singleton(p.getValue())));
                } else if (JsonMsgLabel.key.name().equals(p.getName())
                        || JsonMsgLabel.esr_ip.name().equals(p.getName())) {

                    filter.put(p.getName(), p.getValue());
                } else if (JsonMsgLabel.mac.name().equals(p.getName())) {

                    filter.put(JsonMsgLabel.mac.name(), Convert.dbMacPrefixRegex(p.getValue()));
                } else if (FREE_FILTER.equals(p.getName())) {

                    // free_filter adds an $or in which mac, key and esr_ip must start with the
                    // value, while ap_domain only has to contain a match of it anywhere. The value
                    // is placed into the regex as given.
                    String prefix = "^" + p.getValue();
                    BsonArray or = new BsonArray();
                    or.add(new BsonDocument("mac", new BsonRegularExpression(prefix)));
                    or.add(new BsonDocument("key", new BsonRegularExpression(prefix)));
                    or.add(new BsonDocument("esr_ip", new BsonRegularExpression(prefix)));
                    or.add(new BsonDocument("ap_domain", new BsonRegularExpression(String.valueOf(p.getValue()))));
                    filter.put("$or", or);
                }

            }
        }

        // A domain condition inside free_filter's $or does not count here, because only the
        // top-level ap_domain key is checked. Superusers get no domain restriction.
        if (!filter.containsKey(JsonMsgLabel.ap_domain.name()) && !role.isSuperuser()) {
            // Если доменный администратор не задал фильтр по домену, ставим
            // условие по ролевому домену
            filter.put(JsonMsgLabel.ap_domain.name(), Pattern.compile(role.getRoleDomainRegex()));
        }

        NbiOttLinkListResponse response = new NbiOttLinkListResponse();

        // Counts with the same filter before skip and limit are applied, so total is the number of
        // all matches.
        response.setTotal(getCollection2().count(filter));

        FindIterable<Document> docs = getCollection2().find(filter).skip(skip).limit(limit);

        if (docs != null) {
            ArrayList<OttLink> list = new ArrayList<>();
            for (Document doc : docs) {
                list.add(parseLink(doc));
            }
            response.setOttLink(list.toArray(new OttLink[list.size()]));
        }
        return response;
    }

    /**
     * Runs one deleteMany per value and returns the sum of deleted documents. A dotted domain such
     * as .x is matched through $where as /R/.exec(this.ap_domain)!=null, where R is the regex
     * DomainUtils builds from the value. Other domains and keys match exactly.
     */
    public long deleteOttLink(DeleteOttLinkCmd.Keys param, NbiStringList values) throws CyberixException {
        long i = 0;
        for (String value : values.getStr()) {
            Document filter = new Document();
            switch (param) {

                case mac:
                    filter.put(param.name(), CommonUtils.dbFormatMac(value));
                    break;

                case ap_domain:
                    if (value.startsWith(".")) {
                        String regex = DomainUtils.getDomainAndChildRegex(value);
                        String json = String.join("", SLASH, regex, AP_DOMAIN);

                        filter.put("$where", json);
                    } else {
                        filter.put(param.name(), value);
                    }
                    break;
                default:
                    filter.put(param.name(), value);

            }
            i += getCollection2().deleteMany(filter).getDeletedCount();
        }
        return i;
    }

    /**
     * Builds an OttLink from whichever known fields the document has and skips the rest.
     * create_date is set only when it holds a date. The parameter array is set only when at least
     * one linkParams field is present.
     */
    private OttLink parseLink(Document doc) {

        OttLink link = new OttLink();

        ArrayList<NbiParameter> parameters = new ArrayList<>();

        for (String key : doc.keySet()) {
            if (JsonMsgLabel.ipsec_login.name().equals(key)) {
                link.setLogin(doc.getString(key));
            } else if (JsonMsgLabel.ipsec_pass.name().equals(key)) {
                link.setPassword(doc.getString(key));
            } else if (JsonMsgLabel.esr_ip.name().equals(key)) {
                link.setEsrIp(doc.getString(key));
            } else if (JsonMsgLabel.mac.name().equals(key)) {
                link.setMac(doc.getString(key));
            } else if ("create_date".equals(key)) {
                Date date = doc.getDate(key);
                if (date != null) link.setCreateDate(Convert.dateToCalendar(date));
            } else if (linkParams.contains(key)) {
                parameters.add(new NbiParameter(key, doc.getString(key)));
            }
        }
        if (!parameters.isEmpty()) {
            link.setParameter(parameters.toArray(new NbiParameter[parameters.size()]));
        }
        return link;
    }

    /**
     * With onlyCheck true, this returns a template and writes nothing, without even checking for
     * an existing MAC. Otherwise a duplicate formatted MAC throws OTT_LINK_ALREADY_EXISTS. The
     * stored document and the returned link share the MAC, password and creation instant. Only
     * linkParams names are stored, but the returned link carries every parameter given, onlyCheck
     * included.
     */
    public OttLink createOttLink(String mac, String ip, NbiParameterArray params) throws CyberixException {
        if (isOnlyCheck(params)) {
            return createOttLinkTemplate(mac, ip, params);
        }
        if (getOttLink(mac) != null) {
            throw CyberixException.localized(ErrorCode.OTT_LINK_ALREADY_EXISTS, mac);
        } else {
            String frmMac = CommonUtils.dbFormatMac(mac);
            String pass = randomStringGenerator.generate(24);

            Document document = new Document();
            document.put(JsonMsgLabel.mac.name(), frmMac);
            document.put(JsonMsgLabel.esr_ip.name(), ip);
            document.put(JsonMsgLabel.ipsec_login.name(), frmMac);
            document.put(JsonMsgLabel.ipsec_pass.name(), pass);
            Date now = new Date();
            document.put("create_date", now);

            OttLink result = new OttLink();
            result.setMac(frmMac);
            result.setLogin(frmMac);
            result.setPassword(pass);
            result.setEsrIp(ip);
            result.setCreateDate(Convert.dateToCalendar(now));

            if (params != null && params.getParameter() != null) {
                for (NbiParameter pa : params.getParameter()) {
                    if (linkParams.contains(pa.getName())) {
                        document.put(pa.getName(), pa.getValue());
                    }
                }
                result.setParameter(params.getParameter());
            }

            getCollection2().insertOne(document);

            return result;

        }
    }

    /**
     * A null array, a null parameter list or a missing onlyCheck entry gives false; otherwise the
     * first onlyCheck value decides through Boolean.parseBoolean.
     */
    private boolean isOnlyCheck(NbiParameterArray array) {
        if (array != null && array.getParameter() != null) {
            Optional<NbiParameter> onlyCheck = Arrays.stream(array.getParameter())
                    .filter(nbiParameter -> nbiParameter.getName().equals(ONLY_CHECK))
                    .findFirst();
            if (onlyCheck.isPresent()) {
                return Boolean.parseBoolean(onlyCheck.get().getValue());
            }
        }
        return false;
    }

    /**
     * Has the same shape as a stored link, with a freshly generated password that is never saved.
     */
    private OttLink createOttLinkTemplate(String mac, String ip, NbiParameterArray parameters) {
        String formattedMacAddress = CommonUtils.dbFormatMac(mac);
        String generatedPassword = randomStringGenerator.generate(24);
        OttLink result = new OttLink();
        result.setMac(formattedMacAddress);
        result.setLogin(formattedMacAddress);
        result.setPassword(generatedPassword);
        result.setEsrIp(ip);
        Date now = new Date();
        result.setCreateDate(Convert.dateToCalendar(now));
        if (parameters != null && parameters.getParameter() != null) {
            result.setParameter(parameters.getParameter());
        }
        return result;
    }

    public long getOttLinkCount(String ip) throws CyberixException {
        Document filter = new Document();
        filter.put(JsonMsgLabel.esr_ip.name(), ip);
        return getCollection2().count(filter);
    }

    /**
     * Fetches at most the first matching document instead of counting all of the ESR's links.
     */
    public boolean isStationLinked(String ip) throws CyberixException {
        Document filter = new Document();
        filter.put(JsonMsgLabel.esr_ip.name(), ip);
        FindIterable<Document> docs = getCollection2().find(filter);
        return docs != null && docs.first() != null;
    }

    /**
     * Groups the links whose ap_domain equals the argument by esr_ip and maps each ESR IP to its
     * count. String.valueOf turns a null domain into the text null, which is then matched
     * literally.
     */
    public Properties getOttLinkIpByDomain(String domain) throws CyberixException {

        List<Document> pipeline = new ArrayList<>();

        pipeline.add(new Document("$match", new Document("ap_domain", String.valueOf(domain))));
        pipeline.add(Document.parse("{ $group: { _id: '$esr_ip', count: { $sum: 1 } } }"));
        Log.db.debug("Pipeline: %s", pipeline);

        Properties array = new Properties();
        AggregateIterable<Document> docs = getCollection2().aggregate(pipeline);
        if (docs != null) {
            for (Document doc : docs) {
                array.put(doc.getString("_id"), doc.getInteger("count"));
            }
        }
        Log.db.debug("Array: %s", array);

        return array;
    }

    /**
     * Counts the links that match both the ESR IP and the exact domain.
     */
    public long getOttLinkLocal(String apDomain, String ip) throws CyberixException {
        Document filter = new Document();
        filter.put(JsonMsgLabel.esr_ip.name(), ip);
        filter.put(JsonMsgLabel.ap_domain.name(), apDomain);
        return getCollection2().count(filter);
    }
}
