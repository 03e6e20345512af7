package org.cyberix.radius.nbi.commander.domain;

import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;

/**
 * A storage that keeps objects of domains: it lists the objects a domain has and deletes them.
 * Storages implement one of the two names of the listing; each default hands on to the other.
 */
public interface DomainAwareStorage {

    void deleteDomainDependencies(String domain) throws CyberixException;

    default List<String> isDomainNameUsed(String domain) throws CyberixException {
        return getDomainDependentObjects(domain);
    }

    default List<String> getDomainDependentObjects(String domain) throws CyberixException {
        return isDomainNameUsed(domain);
    }
}
