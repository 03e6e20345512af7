/*
 * Declares reactive custom queries: device rows for a domain, domains linked to a profile id, and
 * pivoted profile values.
 */
package org.cyberix.softwlc.bob.model.db;

import java.util.Map;

import reactor.core.publisher.Flux;

public interface CustomMysqlDeviceRepository {

    Flux<Map<String, String>> findCyberixObjGeoMergedWithProfileValues(String domainName);

    Flux<String> findAllDomainsByProfileName(int profileId);

    Flux<Map<String, String>> findAllProfileValues(int profileId);
}
