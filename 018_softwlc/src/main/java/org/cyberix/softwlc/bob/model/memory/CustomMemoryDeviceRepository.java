/*
 * Contract for the in-memory tables: bulk inserts of string maps, device and profile lookups,
 * counts, drops, and the purge of rows older than a refresh stamp. The profile lookups take a
 * device map and the caller's domain filters. They yield that device map widened with the columns
 * of the matching profile rows.
 */
package org.cyberix.softwlc.bob.model.memory;

import java.util.List;
import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface CustomMemoryDeviceRepository {

    Mono<Void> insertInTableByName(List<Map<String, String>> data, String tableName);

    Flux<Map<String, Object>> findAllMemoryDevices(Map<String, Object> queryParams);

    Flux<Map<String, Object>> findAllMemoryProfileValuesAndFillDevice(Map<String, Object> data,
                                                                      Map<String, Object> domainRights);

    Mono<Map<String, Object>> findMemoryProfileValuesAndFillDevice(Map<String, Object> data,
                                                                   Map<String, Object> domainRights);

    Mono<Map<String, Object>> findMemoryDevicesByMacInDevices(String mac, long lastUpdate);

    Mono<Long> count(String table);

    Mono<Void> drop(String table);

    /**
     * Only DEVICES and PROFILES rows with updated strictly below lastUpdate are removed.
     */
    Mono<Void> deleteDeprecatedDevices(long lastUpdate);
    
}
