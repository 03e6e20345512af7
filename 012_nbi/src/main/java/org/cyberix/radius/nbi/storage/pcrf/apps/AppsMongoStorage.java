package org.cyberix.radius.nbi.storage.pcrf.apps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.response.NbiEntryDescr;
import org.cyberix.radius.nbi.object.response.pcrf.apps.NbiApps;
import org.cyberix.radius.nbi.object.response.pcrf.apps.NbiSetAppsList;
import org.cyberix.radius.nbi.storage.pcrf.MongoStorage;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Sorts;

/**
 * The apps lists of the PCRF (bean pcrfAppsStorage): one document per list name with its domain and
 * applications ({name, domain, apps: [...]}), as the PCRF builds the apps file of a BRAS from it. The
 * applications a list may name are the documents {name, descr} of the tags collection.
 */
public class AppsMongoStorage extends MongoStorage implements DomainAwareStorage {
    private String tagsCollectionName;

    public void setTagsCollectionName(String tagsCollectionName) {
        this.tagsCollectionName = tagsCollectionName;
    }

    private static NbiApps parse(Document doc) {
        NbiApps apps = new NbiApps();
        apps.setName(doc.getString(JsonMsgLabel.name.name()));
        apps.setDomain(doc.getString(JsonMsgLabel.domain.name()));
        List<String> list = doc.getList(JsonMsgLabel.apps.name(), String.class, Collections.emptyList());
        apps.setApps(new NbiSetAppsList(list.toArray(new String[0])));
        return apps;
    }

    private Bson domainFilter(String domain) {
        return Filters.regex(JsonMsgLabel.domain.name(), DomainUtils.domainsToRegexp(Collections.singletonList("." + domain)));
    }

    /** The list of the name, or null. */
    public NbiApps getApps(String name) throws CyberixException {
        Document doc = getCollection2().find(Filters.eq(JsonMsgLabel.name.name(), name)).first();
        return doc == null ? null : parse(doc);
    }

    /** Stores the list under its name, replacing the list of that name. */
    public void setApps(NbiApps apps) throws CyberixException {
        Document doc = new Document(JsonMsgLabel.name.name(), apps.getName())
                .append(JsonMsgLabel.domain.name(), apps.getDomain())
                .append(JsonMsgLabel.apps.name(), List.of(apps.getApps().getApp()));
        getCollection2().replaceOne(Filters.eq(JsonMsgLabel.name.name(), apps.getName()), doc, new ReplaceOptions().upsert(true));
    }

    public void deleteApps(String name) throws CyberixException {
        getCollection2().deleteOne(Filters.eq(JsonMsgLabel.name.name(), name));
    }

    /**
     * A page of the lists whose domain matches the pattern and whose name contains the filter (any case),
     * with the count of all that match.
     */
    public CyberixPair<NbiApps[], Long> getAppsList(String filter, Pattern domains, int count, int offset,
                                                    String orderBy, boolean ascending) throws CyberixException {
        Bson query = Filters.regex(JsonMsgLabel.domain.name(), domains);
        if (filter != null && !filter.isEmpty()) {
            query = Filters.and(query, Filters.regex(JsonMsgLabel.name.name(), Pattern.compile(Pattern.quote(filter), Pattern.CASE_INSENSITIVE)));
        }
        long total = getCollection2().count(query);
        List<NbiApps> result = new ArrayList<>();
        for (Document doc : getCollection2().find(query).sort(ascending ? Sorts.ascending(orderBy) : Sorts.descending(orderBy))
                .skip(offset).limit(count)) {
            result.add(parse(doc));
        }
        return new CyberixPair<>(result.toArray(new NbiApps[0]), total);
    }

    /** The applications a list may name, by name. */
    public NbiEntryDescr[] getAvailableApps() throws CyberixException {
        List<NbiEntryDescr> result = new ArrayList<>();
        for (Document doc : getCollection2(tagsCollectionName).find().sort(Sorts.ascending(JsonMsgLabel.name.name()))) {
            NbiEntryDescr entry = new NbiEntryDescr();
            entry.setEntry(doc.getString(JsonMsgLabel.name.name()));
            entry.setDescr(doc.getString("descr"));
            result.add(entry);
        }
        return result.toArray(new NbiEntryDescr[0]);
    }

    @Override
    public List<String> isDomainNameUsed(String domain) throws CyberixException {
        List<String> result = new ArrayList<>();
        for (Document doc : getCollection2().find(domainFilter(domain))) {
            result.add("Apps list name='" + doc.getString(JsonMsgLabel.name.name()) + "'");
        }
        return result;
    }

    @Override
    public void deleteDomainDependencies(String domain) throws CyberixException {
        getCollection2().deleteMany(domainFilter(domain));
    }
}
