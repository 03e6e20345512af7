/*
 * Spring Data combines this repository with the CustomMysqlDeviceRepositoryImpl fragment for its
 * custom queries.
 */
package org.cyberix.softwlc.bob.model.db;

import java.util.Map;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

public interface MysqlDeviceRepository extends R2dbcRepository<Map<String, String>, Long>, CustomMysqlDeviceRepository {

}
