/*
 * Keeps hotspot default access lists in a MongoDB collection reached through getCollection2. Each
 * list is a named WHITE or BLACK list of numeric ids, identified by its name and domain pair.
 * getNbiObject validates a request into a list object, and the create, edit, delete and retrieve
 * methods turn that object into documents, or documents back into it, through
 * hotspotAccessListToDBObj and parseHotspotAccessList. Domain cleanup uses checkDomainNameUsed to
 * find the lists under a domain, then either reports them or deletes them together with the portal
 * links held by the injected PortalStorage.
 */
package org.cyberix.radius.nbi.storage.pcrf;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.client.FindIterable;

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
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.request.INbiRequest;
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
 * Implements hotspot default lists in WHITE/BLACK modes.<br>
 */
public class HotspotDefAccessListsStorage extends MongoStorage
        implements DomainAwareStorage {
    /**
     * These four names only label request parameters in error reports; the stored Mongo field
     * names come from JsonMsgLabel instead.
     */
    private static final String NAME_PROP = "name";

    private static final String DOMAIN_PROP = "domain";

    private static final String TYPE_PROP = "type";

    private static final String LIST_PROP = "list";

    /**
     * Accepts only the exact upper-case words, so "white" or " WHITE" is rejected.
     */
    private static final String LIST_TYPE_REGEXP = "^(WHITE|BLACK)$";

    /** Number pattern */
    private static final Pattern numberPattern = Pattern.compile("^[0-9]*$");

    /** Portal Storage */
    private PortalStorage portalStorage;

    /**
     * Trims, lower-cases and quotes the filter as literal text, then wraps it in .* on both sides
     * so it matches anywhere in the name; for example " Guest " matches any name containing "guest".
     */
    private static String getPreparedFilter(String filter) {
        return Convert.concatObj(".*", Pattern.quote(filter.toLowerCase().trim()), ".*");
    }

    /**
     * Converts request to Nbi hotspot access list object
     *
     * @param request
     *            Request
     * @return Hotspot access list Nbi object
     * @throws CyberixException
     */
    public static ErrorCodeWith<NbiHotspotAccessList> getNbiObject(
            INbiRequest request) throws CyberixException {
        NbiHotspotAccessList nbiObject = new NbiHotspotAccessList();

        nbiObject.setName(request.getStringParam(INbiRequest.NbiRequestKey.NAME,
                ErrorCode.INCORRECT_REQUEST_PARAM, NAME_PROP, true));
        String listType = request.getStringParam(
                INbiRequest.NbiRequestKey.LIST_TYPE,
                ErrorCode.INCORRECT_REQUEST_PARAM, TYPE_PROP, true);

        // The type is checked before the domain, so a request with both a bad type and a bad
        // domain reports the type error.
        if (!listType.matches(LIST_TYPE_REGEXP)) {
            return new ErrorCodeWith<>(
                    new NbiResponse(ErrorCode.INCORRECT_HOTSPOT_ACCESS_LIST_TYPE));
        }
        nbiObject.setListType(listType);

        String domain = request.getStringParam(
                INbiRequest.NbiRequestKey.DOMAIN,
                ErrorCode.INCORRECT_REQUEST_PARAM, DOMAIN_PROP, true);
        // The domain must pass DomainUtils' check against the current user's details; any
        // non-success response is handed back unchanged as the result.
        DomainR check = DomainUtils.checkDomainR(domain,
                RequestInfo.getCurrent().getUserDetails(), false, true);
        if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
            return new ErrorCodeWith<>(check.getResponse());
        }
        nbiObject.setDomain(domain);

        NbiStringList list = request.getParam(
                INbiRequest.NbiRequestKey.STRING_LIST,
                ErrorCode.INCORRECT_REQUEST_PARAM, NbiStringList.class,
                LIST_PROP, false);
        // A missing list, a list with no array, or an empty array all give EMPTY_ID_LIST.
        if ((list == null) || (list.getStr() == null) || (list.getStr().length == 0)) {
            return new ErrorCodeWith<>(new NbiResponse(ErrorCode.EMPTY_ID_LIST));
        }

        // Entries with non-digit characters are dropped silently rather than rejected, so
        // ["12","ab","7"] becomes ["12","7"]. If every entry is dropped, the list ends up empty
        // but the call still succeeds; an empty string is kept because the pattern allows zero
        // digits.
        NbiStringList stringList = new NbiStringList();
        stringList.setStr(Arrays.stream(list.getStr())
                .filter(e -> (numberPattern.matcher(e).matches()))
                .toArray(String[]::new));
        nbiObject.setIdList(stringList);

        return new ErrorCodeWith<>(nbiObject);
    }

    @Autowired
    public void setPortalStorage(PortalStorage portalStorage) {
        // Setter injection supplies the portal storage used when a domain's dependencies are
        // deleted.
        this.portalStorage = portalStorage;
    }

    @Override
    public void deleteDomainDependencies(String domain) throws CyberixException {
        // For each list found, the domain's portal links are deleted first and then the list
        // itself, using the list's own stored name and domain. When no list matches, nothing is
        // deleted at all, including the links.
        for (CyberixPair<String,String> acc : checkDomainNameUsed(domain)) {
            portalStorage.deleteHotspotDefAccessListLinks(domain);
            deleteHotspotDefAccessList(acc.getParamOne(), acc.getParamTwo());
        }
    }

    @Override
    public List<String> isDomainNameUsed(String domain) throws CyberixException {
        // Builds one description per list under the domain; an empty result means the domain is
        // not in use here.
        List<String> result = new ArrayList<>();
        for (CyberixPair<String,String> acc : checkDomainNameUsed(domain)) {
            result.add("Hotspot access deflist name='" +
                    acc.getParamOne() + "'");
        }
        return result;
    }

    private List<CyberixPair<String,String>> checkDomainNameUsed(String domain)
            throws CyberixException {
        List<CyberixPair<String,String>> result = new ArrayList<>();
        Document filter = new Document();
        // The domain is prefixed with "." before DomainUtils turns it into the regex that decides
        // which stored domains count as belonging to it.
        Pattern domains_reg = DomainUtils.domainsToRegexp(
                Collections.singletonList("." + domain));
        filter.put(JsonMsgLabel.domain.name(), domains_reg);

        FindIterable<Document> cursor = getCollection2().find(filter);
        // A null cursor is treated the same as no matches.
        if (cursor == null) {
            return result;
        }
        for (Document doc: cursor) {
            result.add(new CyberixPair<>(
                    doc.getString(JsonMsgLabel.name.name()),
                    doc.getString(JsonMsgLabel.domain.name())));
        }
        return result;
    }

    /**
     * Creates document for Mongo DB collection based on hotspot access list
     * object
     *
     * @param usersList
     *            NBI hotspot access list
     * @return Mongo Document
     */
    private Document hotspotAccessListToDBObj(NbiHotspotAccessList usersList) {
        // Fields are written under JsonMsgLabel names, and ids are stored as an array of strings.
        // getIdList must not be null; getNbiObject always sets it.
        Document doc = new Document(JsonMsgLabel.name.name(),
                                              usersList.getName())
                .append(JsonMsgLabel.domain.name(), usersList.getDomain())
                .append(JsonMsgLabel.list_type.name(), usersList.getListType());
        List<String> list = Arrays.asList(usersList.getIdList().getStr());
        doc.append(JsonMsgLabel.id_list.name(), list);

        return doc;
    }

    /**
     * Extracts hotspot access lists from DB and returns them
     * 
     * @param filterStr Filter
     * @param domains Filter by domains
     * @param limit Limit
     * @param page Page
     * @param orderBy Ordering
     * @param order Direction
     * @return Hotspot access lists extracted from DB
     * @throws CyberixException
     */
    public CyberixPair<NbiHotspotAccessListArray,Long> retrieveHotspotDefAccessLists(String filterStr,
                                                                                   Collection<String> domains,
                                                                                   Integer limit, Integer page,
                                                                                   String orderBy, int order)
            throws CyberixException {
        // Builds an $and of two parts. The first requires that the domain is absent or matches the
        // allowed domains. The second, present only when filter text is given, requires that the
        // name contains the text case-insensitively, or list_type equals it, or id_list holds it
        // as an element. For example, "WHITE" finds every WHITE list and any name containing
        // "white".
        Pattern reg_domain = DomainUtils.domainsToRegexp(domains);
        BasicDBList domain_list = new BasicDBList();
        BasicDBList flex_filter_list = new BasicDBList();
        BasicDBList filter_list = new BasicDBList();

        // Lists stored without a domain pass the domain test for every caller.
        domain_list.add(new BasicDBObject(
                JsonMsgLabel.domain.name(), new BasicDBObject("$exists", false)));
        domain_list.add(new BasicDBObject(
                JsonMsgLabel.domain.name(), reg_domain));
        filter_list.add(new BasicDBObject("$or", domain_list));
        if ((filterStr != null) && (!filterStr.isEmpty())) {
            flex_filter_list.add(new BasicDBObject(JsonMsgLabel.name.name(),
                    Pattern.compile(getPreparedFilter(filterStr), Pattern.CASE_INSENSITIVE)));
            flex_filter_list.add(new BasicDBObject(JsonMsgLabel.list_type.name(), filterStr));
            flex_filter_list.add(new BasicDBObject(JsonMsgLabel.id_list.name(), filterStr));
            filter_list.add(new BasicDBObject("$or", flex_filter_list));
        }
        BasicDBObject filter = new BasicDBObject("$and", filter_list);
        // The total is counted with the same filter before paging, so it covers all matches and
        // not just one page.
        long count = getCollection2().count(filter);

        // The sort goes by orderBy and then by _id to break ties, which keeps page boundaries
        // stable. The tie-breaker is left out only when orderBy is "id"; order is passed to Mongo
        // as given, 1 for ascending and -1 for descending.
        BasicDBObject sort = new BasicDBObject(orderBy, order);
        if (!orderBy.equals("id")) {
            sort.append(JsonMsgLabel._id.name(), order);
        }

        // Pages start at 1: with limit 20 and page 3, the query skips 40 documents. limit and page
        // are unboxed here, so neither may be null.
        FindIterable<Document> cur = getCollection2().find(filter)
                .sort(sort).skip(limit * (page - 1)).limit(limit);
        
        ArrayList<NbiHotspotAccessList> lists = new ArrayList<>();
        
        for (Document doc: cur) {    
            lists.add(parseHotspotAccessList(doc));            
        }
        
        NbiHotspotAccessList[] usersLists = new NbiHotspotAccessList[lists.size()];
        lists.toArray(usersLists);

        return new CyberixPair<>(new NbiHotspotAccessListArray(usersLists), count);         
    }

    /**
     * Creates a new hotspot access list entry in DB from the provided object
     *
     * @param usersList
     *            NBI hotspot access list
     * @return Error code
     * @throws CyberixException
     */
    public NbiResponse createHotspotDefAccessList(NbiHotspotAccessList usersList)
            throws CyberixException {
        // A name must be unique only within its domain; the same name in another domain is
        // allowed. A duplicate raises an exception instead of returning an error response.
        Document query = new Document(JsonMsgLabel.name.name(),
                usersList.getName())
                .append(JsonMsgLabel.domain.name(), usersList.getDomain());
        long count = getCollection2().count(query);
        if (count > 0) {
            ErrorCode errorCode = ErrorCode.HOTSPOT_ACCESS_LIST_ALREADY_EXISTS;
            throw CyberixException.localized(errorCode,
                    usersList.getName(), usersList.getDomain());
        }

        getCollection2().insertOne(hotspotAccessListToDBObj(usersList));

        return new NbiResponse();
    }

    /**
     * Deletes the hotspot default access list with the provided name and domain
     * from DB
     *
     * @param name
     *            Name of the list
     * @param domain
     *            Domain of the list
     * @return Error code
     * @throws CyberixException
     */
    public NbiResponse deleteHotspotDefAccessList(String name, String domain)
            throws CyberixException {
        // A null domain skips the access check. The query then has domain null, which in MongoDB
        // matches documents whose domain is null or missing.
        if (domain != null) {
            DomainR check = DomainUtils.checkDomainR(domain,
                    RequestInfo.getCurrent().getUserDetails(), false, false);
            if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
                return check.getResponse();
            }
        }
        Document query = new Document(JsonMsgLabel.name.name(), name)
                .append(JsonMsgLabel.domain.name(), domain);

        // A count of zero gives a localized "no such list" response. Otherwise deleteOne removes a
        // single matching document.
        long count = getCollection2().count(query);
        if (count == 0) {
            return NbiResponse.localized(
                    ErrorCode.NO_SUCH_HOTSPOT_ACCESS_LIST, name, domain);
        }

        getCollection2().deleteOne(query);

        return new NbiResponse();
    }

    /**
     * Extracts hotspot access list with the provided name and domain from DB
     * and returns it
     *
     * @param name  Name of the list
     * @param domain Domain of the list
     * @return Hotspot access list
     * @throws CyberixException 
     */
    public CyberixPair<NbiHotspotAccessListArray,Integer> retrieveHotspotAccessList(String name,
                                                                                  String domain)
            throws CyberixException {
        // A null or empty name or domain is left out of the filter, so leaving both empty returns
        // every stored list. The count returned is just the length of the array.
        Document filter = new Document();
        if ((name != null) && (!name.isEmpty())) {
            filter.put(JsonMsgLabel.name.name(), name);
        }
        if ((domain != null) && (!domain.isEmpty())) {
            filter.put(JsonMsgLabel.domain.name(), domain);
        }
        FindIterable<Document> cur = getCollection2().find(filter);

        ArrayList<NbiHotspotAccessList> lists = new ArrayList<>();
        
        for (Document doc: cur) {    
            lists.add(parseHotspotAccessList(doc));            
        }
        
        NbiHotspotAccessList[] usersLists = new NbiHotspotAccessList[lists.size()];
        lists.toArray(usersLists);

        return new CyberixPair<>(new NbiHotspotAccessListArray(usersLists), usersLists.length);           
    }

    /**
     * Updates hotspot access list, from the new provided access list, in DB
     *
     * @param usersList
     *            NBI hotspot access list
     * @param newDomain
     *            Domain to store the list under
     * @return Error code
     * @throws CyberixException
     */
    public NbiResponse editHotspotAccessList(NbiHotspotAccessList usersList,
                                             String newDomain)
            throws CyberixException {

        // The existing document is found by its current name and domain, before any domain change
        // is applied.
        Document query = new Document(JsonMsgLabel.name.name(),
                usersList.getName())
                .append(JsonMsgLabel.domain.name(), usersList.getDomain());
        long count = getCollection2().count(query);
        if (count == 0) {
            ErrorCode errorCode = ErrorCode.NO_SUCH_HOTSPOT_ACCESS_LIST;
            throw CyberixException.localized(errorCode,
                    usersList.getName(),
                    usersList.getDomain());
        }

        // Moving to another domain fails if that domain already has a list with the same name.
        // newDomain must not be null, and the passed object's domain is overwritten.
        if (!newDomain.equals(usersList.getDomain())) {
            Document newQuery = new Document(JsonMsgLabel.name.name(),
                    usersList.getName())
                    .append(JsonMsgLabel.domain.name(), newDomain);
            if (getCollection2().count(newQuery) > 0) {
                throw CyberixException.localized(
                        ErrorCode.HOTSPOT_ACCESS_LIST_ALREADY_EXISTS,
                        usersList.getName(), newDomain);
            }
            usersList.setDomain(newDomain);
        }

        // The whole stored document is replaced by one rebuilt from the object. The name is taken
        // from the same object as the query, so the name stays as it was.
        getCollection2().replaceOne(query, hotspotAccessListToDBObj(usersList));
        return new NbiResponse();
    }

    /**
     * Extracts information from the provided Mongo Document about hotspot
     * access list
     *
     * @param doc
     *            Mongo Document
     * @return Hotspot access list Nbi object
     */
    private NbiHotspotAccessList parseHotspotAccessList(Document doc) {
        NbiHotspotAccessList usersList = new NbiHotspotAccessList();

        // Fields missing from the document are simply left unset on the result.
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
            // The id list is read only when the stored value is an ArrayList; any other type
            // leaves it unset. Each element is turned into text with Objects.toString, so a null
            // element becomes "null".
            if (object instanceof ArrayList) {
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
}
