package org.cyberix.radius.nbi.storage.sorm2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.storage.pcrf.MongoStorage;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

import com.mongodb.client.model.Filters;

/**
 * The SORM-2 profiles of domains (bean sorm2Profiles): documents with a name and a domain. The SORM-2
 * operations are obsolete; DomainCommander still lists and deletes a domain's profiles through it.
 */
public class Sorm2ProfilesStorage extends MongoStorage implements DomainAwareStorage {

    private Bson domainFilter(String domain) {
        return Filters.regex(JsonMsgLabel.domain.name(), DomainUtils.domainsToRegexp(Collections.singletonList("." + domain)));
    }

    @Override
    public List<String> isDomainNameUsed(String domain) throws CyberixException {
        List<String> result = new ArrayList<>();
        for (Document doc : getCollection2().find(domainFilter(domain))) {
            result.add("SORM-2 profile name='" + doc.getString(JsonMsgLabel.name.name()) + "'");
        }
        return result;
    }

    @Override
    public void deleteDomainDependencies(String domain) throws CyberixException {
        getCollection2().deleteMany(domainFilter(domain));
    }
}
