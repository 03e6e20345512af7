/*
 * Declares reactive access to in-memory device and profile rows held as column-to-value maps:
 * inserts into a named table, filtered device listings, profile lookups merged into a device map,
 * and single-device lookups by MAC.
 */
package org.cyberix.softwlc.bob.model.memory;

import java.util.List;
import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface CustomMemoryDeviceRepository {

    Mono<Void> insertInTableByName(Map<String, String> memoryDevice, String tableName);
    Mono<Void> insertInTableByName(List<Map<String, String>> memoryDevice, String tableName);

    Flux<Map<String, Object>> findAllMemoryDevices(Map<String, Object> queryParams);
    Flux<Map<String, Object>> findAllMemoryProfileValuesAndFillDevice(Map<String, Object> device, Map<String, Object> queryParams);
    Mono<Map<String, Object>> findMemoryProfileValuesAndFillDevice(Map<String, Object> device, Map<String, Object> queryParams);

    /**
     * Both MAC lookups take a lower bound on the updated value, so rows older than it are ignored.
     */
    Mono<Map<String, Object>> findMemoryDevicesByMacInDevices(String mac, long updated);
    Mono<Map<String, Object>> findMemoryDevicesByMacMerged(String mac, long updated);
}
