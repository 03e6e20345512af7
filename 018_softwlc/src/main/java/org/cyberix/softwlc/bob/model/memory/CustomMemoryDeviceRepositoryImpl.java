/*
 * Queries and maintains the in-memory DEVICES and PROFILES tables through the
 * memoryDatabaseClient. Filter maps from callers become WHERE clauses through QueryUtils, and each
 * entry is then bound under its key as a named parameter, so the clause must name the same keys.
 * Rows come back as maps from column name to the driver's value, and the profile lookups start
 * each result from a copy of the device map. Inserts use SqlExpressionMode to turn each string map
 * into one statement of a batch.
 */
package org.cyberix.softwlc.bob.model.memory;

import io.r2dbc.spi.Batch;
import io.r2dbc.spi.ReadableMetadata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.softwlc.bob.model.memory.mode.SqlExpressionMode;
import org.cyberix.softwlc.bob.model.memory.query.QueryUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.r2dbc.core.RowsFetchSpec;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Component
public class CustomMemoryDeviceRepositoryImpl implements CustomMemoryDeviceRepository {

    private final DatabaseClient databaseClient;

    private final SqlExpressionMode sqlExpressionMode;

    @Autowired
    public CustomMemoryDeviceRepositoryImpl(@Qualifier("memoryDatabaseClient") DatabaseClient databaseClient,
                                            SqlExpressionMode sqlExpressionMode) {
        this.databaseClient = databaseClient;
        this.sqlExpressionMode = sqlExpressionMode;
    }

    private DatabaseClient.GenericExecuteSpec createAllMemoryProfilesQuery(Map<String, Object> data,
                                                                           Map<String, Object> domainRights) {
        // Copying domainRights keeps the added KEYNAME entry out of the caller's map.
        Map<String, Object> dbFilters = new HashMap<>(domainRights);
        // A profile row must match every domain-rights filter, and its keyName must equal the
        // device's DOMAIN value.
        String domain = (String) data.get("DOMAIN");
        dbFilters.put("KEYNAME", domain);

        String findAllMemoryProfiles = "select * from PROFILES as pv where " +
                QueryUtils.getQueryParamString(dbFilters);
        DatabaseClient.GenericExecuteSpec sql = databaseClient.sql(findAllMemoryProfiles);
        for (Map.Entry<String, Object> queryParam : dbFilters.entrySet()) {
            sql = sql.bind(queryParam.getKey(), queryParam.getValue());
        }
        return sql;
    }

    private RowsFetchSpec<Map<String, Object>> executeAllMemoryProfilesQuery(Map<String, Object> data,
                                                                             Map<String, Object> domainRights) {
        DatabaseClient.GenericExecuteSpec sqlQuery = createAllMemoryProfilesQuery(data, domainRights);
        return sqlQuery
                .map((row, metadata) -> {
                    List<String> columnNames = metadata.getColumnMetadatas().stream()
                            .map(ReadableMetadata::getName)
                            .toList();
                    // Every emitted row is a copy of the data map holding that row's values.
                    Map<String, Object> result = new HashMap<>(data);
                    for (String column : columnNames) {
                        data.put(column, row.get(column));
                        result.put(column, row.get(column));
                    }
                    return result;
                });
    }

    @Override
    public Flux<Map<String, Object>> findAllMemoryProfileValuesAndFillDevice(Map<String, Object> data,
                                                                             Map<String, Object> domainRights) {
        // Emits one filled copy of the device per matching profile row, and nothing when no row
        // matches.
        return executeAllMemoryProfilesQuery(data, domainRights).all();
    }

    @Override
    public Mono<Map<String, Object>> findMemoryProfileValuesAndFillDevice(Map<String, Object> data,
                                                                          Map<String, Object> domainRights) {
        // one() completes empty when no profile row matches and signals an error when more than
        // one does.
        return executeAllMemoryProfilesQuery(data, domainRights).one();
    }

    @Override
    public Flux<Map<String, Object>> findAllMemoryDevices(Map<String, Object> queryParams) {
        // The refresh stamp is a lower bound, as in findMemoryDevicesByMacInDevices: rows that a
        // running refresh has already rewritten carry a newer stamp and stay listed.
        String findAllMemoryDevices = "select * from DEVICES as d where " +
                QueryUtils.getQueryParamString(queryParams).replace("d.updated = ", "d.updated >= ");

        DatabaseClient.GenericExecuteSpec sql = databaseClient.sql(findAllMemoryDevices);
        for (Map.Entry<String, Object> queryParam : queryParams.entrySet()) {
            sql = sql.bind(queryParam.getKey(), queryParam.getValue());
        }

        // Each row becomes a map of every selected column to the driver's value, with no NULL
        // replacement as in the MySQL loader.
        return sql
                .map((row, metadata) -> {
                    Map<String, Object> result = new HashMap<>();
                    List<String> columnNames = metadata.getColumnMetadatas().stream()
                            .map(ReadableMetadata::getName)
                            .toList();
                    for (String column : columnNames) {
                        result.put(column, row.get(column));
                    }
                    return result;
                }).all();
    }

    @Override
    public Mono<Map<String, Object>> findMemoryDevicesByMacInDevices(String mac, long lastUpdate) {
        // The mac column is VARCHAR_IGNORECASE, so the match ignores letter case. Ordering by id
        // descending lets first() return the most recently inserted row at or above the stamp, and
        // the Mono is empty when there is none.
        return databaseClient.sql("select * from DEVICES where mac = :mac and updated >= :updated " +
                        "order by id desc")
                .bind("mac", mac)
                .bind("updated", lastUpdate)
                .map((row, metadata) -> {
                    Map<String, Object> result = new HashMap<>();
                    List<String> columnNames = metadata.getColumnMetadatas().stream()
                            .map(ReadableMetadata::getName)
                            .toList();
                    for (String column : columnNames) {
                        result.put(column, row.get(column));
                    }
                    return result;
                }).first();
    }

    @Override
    public Mono<Void> insertInTableByName(List<Map<String, String>> memoryDevices, String tableName) {
        // All statements go into one batch on a single connection; then() drops the update counts
        // and completes once the batch has run.
        return databaseClient.inConnectionMany(connection -> {
            Batch batch = connection.createBatch();
            for (Map<String, String> memoryDevice : memoryDevices) {
                batch.add(sqlExpressionMode.buildInsertMemoryDevice(memoryDevice, tableName));
            }
            return Flux.from(batch.execute());
        }).then();
    }

    @Override
    public Mono<Void> deleteDeprecatedDevices(long lastUpdated) {
        // The PROFILES delete is subscribed only after the DEVICES delete completes, so an error
        // in the first one skips the second.
        return databaseClient.sql("DELETE FROM DEVICES WHERE updated < :updated")
                .bind("updated", lastUpdated)
                .then()
                .then(databaseClient.sql("DELETE FROM PROFILES WHERE updated < :updated")
                        .bind("updated", lastUpdated)
                        .then());
    }

    @Override
    public Mono<Long> count(String tableName) {
        // The table name is formatted into the SQL text, and the first column of the single result
        // row is read as a Long.
        return databaseClient.sql("SELECT COUNT(*) FROM %s".formatted(tableName))
                .map((row, metadata) -> row.get(0, Long.class))
                .first();
    }

    @Override
    public Mono<Void> drop(String tableName) {
        // IF EXISTS lets a call for a missing table complete without error.
        return databaseClient.sql("DROP TABLE IF EXISTS %s".formatted(tableName))
                .then();
    }
}
