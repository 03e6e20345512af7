/*
 * Keeps hotspot access lists as MongoDB documents with name, domain, list_type and id_list fields,
 * in the collection returned by getCollection2. At startup it builds a unique index on name plus
 * domain, so one domain cannot hold two lists with the same name. Create, edit, delete and lookup
 * build filters on name and domain, and the paged listing adds domain scoping, a free-text filter
 * and sorting. As a DomainAwareStorage, it finds lists whose domain matches a pattern built from a
 * given domain, and it deletes those lists along with their portal links through the injected
 * PortalStorage.
 */
package org.cyberix.radius.nbi.storage.pcrf;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.ListIndexesIterable;
import com.mongodb.client.model.IndexOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.bson.Document;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.pcrf.urlFilters.NbiStringList;
import org.cyberix.radius.nbi.object.response.pcrf.userLists.NbiHotspotAccessList;
import org.cyberix.radius.nbi.object.response.pcrf.userLists.NbiHotspotAccessListArray;
import org.cyberix.radius.nbi.storage.PortalStorage;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.springframework.beans.factory.annotation.Autowired;

/**
 *
 * mongo functions:<br>
 * - retrieveHotspotAccessLists<br>
 * - createHotspotAccessList<br>
 * - editHotspotAccessList<br>
 * - deleteHotspotAccessList<br>
 *
 *
 */
public class HotspotAccessListsStorage extends MongoStorage implements DomainAwareStorage {

    /**
     * Injected through the setter below and used only when deleting a domain's dependencies.
     */
    private PortalStorage portalStorage;

    /**
     * Builds a contains-pattern: the filter is lowercased, trimmed and quoted so that regex
     * characters in it match literally, then placed between .* markers. For " Guest " the quoted
     * part is \Qguest\E.
     */
    private static String getPreparedFilter(String filter) {
        return Convert.concatObj(".*", Pattern.quote(filter.toLowerCase().trim()), ".*");
    }

    @Autowired
    public void setPortalStorage(PortalStorage portalStorage) {
        this.portalStorage = portalStorage;
    }

    /**
     * Runs after the inherited setup. When storage is enabled, any index named after the name
     * field is dropped, and the unique name plus domain index is created. A CyberixException with
     * code MONGO_DB_DISABLED is only logged, so startup continues; any other code is rethrown as a
     * plain Exception carrying its message.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        super.afterPropertiesSet();
        try {
            if (isEnabled()) {
                Document unique = new Document(JsonMsgLabel.name.name(), 1).append(JsonMsgLabel.domain.name(), 1);
                IndexOptions options = new IndexOptions().name("name_domain_unique").unique(true);
                ListIndexesIterable<Document> indexInfoList = getCollection2().listIndexes();
                for (Document dbObject : indexInfoList) {
                    String name = dbObject.getString("name");
                    if (JsonMsgLabel.name.name().equals(name)) {
                        getCollection2().dropIndex(JsonMsgLabel.name.name());
                        // Index names are unique within a collection, so at most one can match.
                        break;
                    }
                }
                getCollection2().createIndex(unique, options);
            }
        } catch (CyberixException ee) {
            String eMessage = ee.getMessage();
            Log.db.error(eMessage);
            if (ee.getCode() != ErrorCode.MONGO_DB_DISABLED) {
                throw new Exception(eMessage);
            }
        }
    }

    @Override
    public List<String> isDomainNameUsed(String domain) throws CyberixException {
        List<String> result = new ArrayList<>();
        for (CyberixPair<String, String> access : checkDomainNameUsed(domain)) {
            result.add("Hotspot access list name='" + access.getParamOne() + "'");
        }
        return result;
    }

    private List<CyberixPair<String, String>> checkDomainNameUsed(String domain) throws CyberixException {
        List<CyberixPair<String, String>> result = new ArrayList<>();
        Document filter = new Document();
        // The domain is prefixed with a dot before DomainUtils turns it into the pattern matched
        // against each list's domain.
        Pattern domainsRegexp = DomainUtils.domainsToRegexp(Collections.singletonList("." + domain));
        filter.put(JsonMsgLabel.domain.name(), domainsRegexp);
        FindIterable<Document> cursor = getCollection2().find(filter);
        // A null cursor is treated as no match.
        if (cursor == null) {
            return result;
        }
        for (Document doc : cursor) {
            result.add(new CyberixPair<>(doc.getString(JsonMsgLabel.name.name()), doc.getString(JsonMsgLabel.domain.name())));
        }
        return result;
    }

    /**
     * For each list found, the portal links for the domain are removed first. The list itself is
     * then deleted through the public overload, which checks the domain against the current
     * request's user.
     */
    @Override
    public void deleteDomainDependencies(String domain) throws CyberixException {
        for (CyberixPair<String, String> access : checkDomainNameUsed(domain)) {
            // Disable links
            portalStorage.deleteHotspotAccessListLinks(domain);
            // Remove hotspot access list
            deleteHotspotAccessList(access.getParamOne(), access.getParamTwo());
        }
    }

    /**
     * Fields missing from the document leave the matching property unset. id_list is converted
     * only when it is decoded as an ArrayList, and each element becomes a string through
     * Objects.toString, so a null element becomes the text null.
     */
    private NbiHotspotAccessList parseHotspotAccessList(Document doc) {
        NbiHotspotAccessList usersList = new NbiHotspotAccessList();
        if (doc.containsKey(JsonMsgLabel.name.name())) {
            usersList.setName(doc.getString(JsonMsgLabel.name.name()));
        }
        if (doc.containsKey(JsonMsgLabel.domain.name())) {
            usersList.setDomain(doc.getString(JsonMsgLabel.domain.name()));
        }
        if (doc.containsKey(JsonMsgLabel.list_type.name())) {
            usersList.setListType(doc.getString(JsonMsgLabel.list_type.name()));
        }
        if (doc.containsKey(JsonMsgLabel.id_list.name())) {
            Object object = doc.get(JsonMsgLabel.id_list.name());
            if (object != null && object instanceof ArrayList) {
                ArrayList list = (ArrayList) object;
                ArrayList<String> lists = new ArrayList<>(list.size());
                for (Object o : list) {
                    lists.add(Objects.toString(o));
                }
                NbiStringList nbiList = new NbiStringList();
                nbiList.setStr(lists.toArray(new String[lists.size()]));
                usersList.setIdList(nbiList);
            }
        }
        return usersList;
    }

    /**
     * Retrieves available users lists by request. <br>
     * Concatenates domain and user group filters into one. <br>
     *
     * @param filter get lists up to more than this string = ".*<i>filter.toLowerCase().trim()</i>.*"
     * @param domains - domains from where we want extract lists
     * @param limit - limit
     * @param page - page
     * @param orderBy - order_by
     * @param order - order
     * @return CyberixPair(NbiHotspotAccessListArray usersLists, Long total)
     * @throws org.cyberix.radius.nbi.exception.CyberixException
     */
    public CyberixPair<NbiHotspotAccessListArray, Long> retrieveHotspotAccessLists(String filter,
                                                                                 Collection<String> domains,
                                                                                 Integer limit,
                                                                                 Integer page,
                                                                                 String orderBy,
                                                                                 int order)
            throws CyberixException {

        // The final filter is an $and of two $or groups. The first keeps lists with no domain
        // field or a domain matching the requested domains. The second is added only for a
        // non-empty filter and matches a name containing the filter in any case, a list_type equal
        // to it, or an id_list holding it as an element.
        Pattern regDomain = DomainUtils.domainsToRegexp(domains);

        BasicDBList domainL = new BasicDBList();

        BasicDBList filterFlex = new BasicDBList();

        BasicDBList filterL = new BasicDBList();

        // Add domains
        domainL.add(new BasicDBObject(JsonMsgLabel.domain.name(),
                new BasicDBObject("$exists", false)));
        domainL.add(new BasicDBObject(JsonMsgLabel.domain.name(), regDomain));
        filterL.add(new BasicDBObject("$or", domainL));

        if (filter != null && !filter.isEmpty()) {
            filterFlex.add(new BasicDBObject(JsonMsgLabel.name.name(),
                    Pattern.compile(getPreparedFilter(filter),
                            Pattern.CASE_INSENSITIVE)));
            filterFlex.add(new BasicDBObject(JsonMsgLabel.list_type.name(), filter));
            filterFlex.add(new BasicDBObject(JsonMsgLabel.id_list.name(), filter));
            filterL.add(new BasicDBObject("$or", filterFlex));
        }

        // Both the count and the page query use filterD, so count is the total before paging.
        BasicDBObject filterD = new BasicDBObject("$and", filterL);
        /**
         * Get count
         */
        long count = getCollection2().count(filterD);
        // orderBy must be non-null. Unless sorting by id, _id is added as a second sort key, so
        // lists with equal sort values keep a fixed order between pages.
        BasicDBObject sort = new BasicDBObject(orderBy, order);

        if (!orderBy.equals("id")) {
            sort.append("_id", order);
        }

        // page is 1-based, and limit and page must be non-null. For example, limit 20 and page 3
        // skip 40 documents and return up to 20.
        FindIterable<Document> cur = getCollection2().find(filterD)
                .sort(sort).skip(limit * (page - 1)).limit(limit);
        ArrayList<NbiHotspotAccessList> lists = new ArrayList<>();
        for (Document doc : cur) {
            lists.add(parseHotspotAccessList(doc));
        }
        NbiHotspotAccessList[] usersLists = new NbiHotspotAccessList[lists.size()];
        lists.toArray(usersLists);
        return new CyberixPair(new NbiHotspotAccessListArray(usersLists), count);
    }

    /**
     * Creates user list by request. <br>
     *
     * @param usersList - filled in profile object
     * @return NbiResponse
     * @throws org.cyberix.radius.nbi.exception.CyberixException
     */
    public NbiResponse createHotspotAccessList(NbiHotspotAccessList usersList) throws CyberixException {

        // Rejects a duplicate name in the same domain with HOTSPOT_ACCESS_LIST_ALREADY_EXISTS
        // before inserting; the unique index from afterPropertiesSet enforces the same rule in the
        // database.
        Document query = new Document(JsonMsgLabel.name.name(), usersList.getName()).
                append(JsonMsgLabel.domain.name(), usersList.getDomain());
        long count = getCollection2().count(query);

        if (count > 0) {
            ErrorCode errorCode = ErrorCode.HOTSPOT_ACCESS_LIST_ALREADY_EXISTS;
            throw CyberixException.localized(errorCode, usersList.getName(), usersList.getDomain());
        }

        getCollection2().insertOne(hotspotAccessListToDBObj(usersList));
        return new NbiResponse();
    }

    /**
     * Edits hotspot access list.
     *
     * @param usersList to edit
     * @param newDomain new domain value
     * @return NbiResponse
     * @throws org.cyberix.radius.nbi.exception.CyberixException
     */
    public NbiResponse editHotspotAccessList(NbiHotspotAccessList usersList, String newDomain) throws CyberixException {

        // The list is located by its current name and domain; a missing list throws
        // NO_SUCH_HOTSPOT_ACCESS_LIST.
        Document query = new Document(JsonMsgLabel.name.name(), usersList.getName()).
                append(JsonMsgLabel.domain.name(), usersList.getDomain());
        long count = getCollection2().count(query);
        if (count == 0) {
            ErrorCode errorCode = ErrorCode.NO_SUCH_HOTSPOT_ACCESS_LIST;
            throw CyberixException.localized(errorCode, usersList.getName(), usersList.getDomain());
        }
        // newDomain must be non-null. The list object is changed in place, so the caller also sees
        // the new domain.
        if (!newDomain.equals(usersList.getDomain())) {
            usersList.setDomain(newDomain);
        }

        // replaceOne swaps the whole document for the rebuilt one, so only the four fields written
        // by hotspotAccessListToDBObj remain, while MongoDB keeps the existing _id.
        getCollection2().replaceOne(query, hotspotAccessListToDBObj(usersList));
        return new NbiResponse();
    }

    /**
     * @param usersList object with filled in properties
     * @return Document composed object
     * @throws org.cyberix.radius.nbi.exception.CyberixException
     */
    private Document hotspotAccessListToDBObj(NbiHotspotAccessList usersList) throws CyberixException {
        // getIdList() must be non-null; its string array becomes the stored id_list array.
        Document doc = new Document(JsonMsgLabel.name.name(), usersList.getName())
                .append(JsonMsgLabel.domain.name(), usersList.getDomain())
                .append(JsonMsgLabel.list_type.name(), usersList.getListType());

        List<String> list = Arrays.asList(usersList.getIdList().getStr());
        doc.append(JsonMsgLabel.id_list.name(), list);

        return doc;
    }

    /**
     * Deletes hotspot access list from database.<br>
     *
     * @param domain delete user lists of this domain.
     * @return NbiResponse - result of operation
     * @throws org.cyberix.radius.nbi.exception.CyberixException
     */
    private NbiResponse deleteHotspotAccessList(String domain) throws CyberixException {
        // Removes every list whose domain equals the argument exactly, without the authorization
        // check that the public overload performs.
        Document query = new Document(JsonMsgLabel.domain.name(), domain);
        getCollection2().deleteMany(query);
        return new NbiResponse();
    }

    /**
     * Deletes user lists from database.<br>
     *
     * @param name delete list with such name
     * @param domain delete from such domain
     * @return NbiResponse - result of operation
     * @throws org.cyberix.radius.nbi.exception.CyberixException
     */
    public NbiResponse deleteHotspotAccessList(String name,
                                               String domain) throws CyberixException {
        // A null domain skips the authorization check. A non-null domain must pass
        // DomainUtils.checkDomainR for the current request's user; otherwise that check's response
        // is returned and nothing is deleted.
        if (domain != null) {
            // Check domain for authorization and existing
            DomainR check = DomainUtils.checkDomainR(domain,
                    RequestInfo.getCurrent().getUserDetails(), false, false);

            if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
                return check.getResponse();
            }
        }
        // With a null domain, the query matches documents whose domain is null or absent, as
        // MongoDB equality with null does.
        Document query = new Document(JsonMsgLabel.name.name(), name)
                .append(JsonMsgLabel.domain.name(), domain);

        long count = getCollection2().count(query);
        // A missing list is reported as a response rather than thrown, unlike in
        // editHotspotAccessList.
        if (count == 0) {
            return NbiResponse.localized(ErrorCode.NO_SUCH_HOTSPOT_ACCESS_LIST, name, domain);

        } else {
            getCollection2().deleteOne(query);
        }
        return new NbiResponse();
    }

    /**
     * Retrieves user list by request with all values is filled. <br>
     *
     * @param name get lists with such name
     * @param domain get lists with such domain
     * @return CyberixPair(NbiHotspotAccessListArray usersLists, Integer total)
     * @throws org.cyberix.radius.nbi.exception.CyberixException
     */
    public CyberixPair<NbiHotspotAccessListArray, Integer> retrieveHotspotAccessList(String name, String domain) throws CyberixException {

        // A null or empty name or domain is left out of the filter, so passing neither returns
        // every list. The total is simply the number of lists returned, since nothing is paged.
        Document filterD = new Document();
        if (name != null && !name.isEmpty()) {
            filterD.put(JsonMsgLabel.name.name(), name);
        }
        if (domain != null && !domain.isEmpty()) {
            filterD.put(JsonMsgLabel.domain.name(), domain);
        }

        FindIterable<Document> cur = getCollection2().find(filterD);

        ArrayList<NbiHotspotAccessList> lists = new ArrayList<>();
        for (Document doc : cur) {
            lists.add(parseHotspotAccessList(doc));
        }
        NbiHotspotAccessList[] usersLists = new NbiHotspotAccessList[lists.size()];
        lists.toArray(usersLists);
        return new CyberixPair(new NbiHotspotAccessListArray(usersLists), usersLists.length);
    }
}
