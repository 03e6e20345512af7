/*
 * Spring Data combines this repository with the CustomMemoryDeviceRepositoryImpl fragment for the
 * memory-table queries.
 */
package org.cyberix.softwlc.bob.model.memory;

import java.util.Map;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

public interface MemoryDeviceRepository extends R2dbcRepository<Map<String, String>, Long>, CustomMemoryDeviceRepository {

}
