package org.cyberix.radius.nbi.storage.sorm2;

import java.util.List;

import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Skeleton of the storage of the SORM-2 profiles of domains: DomainCommander lists and deletes a domain's objects
 * through it. Until its family (issue nbi-ems) gives it a body, both answer NOT_IMPLEMENTED.
 */
public class Sorm2ProfilesStorage implements DomainAwareStorage {

    @Override
    public List<String> isDomainNameUsed(String domain) throws CyberixException {
        throw CyberixException.localized(ErrorCode.NOT_IMPLEMENTED);
    }

    @Override
    public void deleteDomainDependencies(String domain) throws CyberixException {
        throw CyberixException.localized(ErrorCode.NOT_IMPLEMENTED);
    }
}
