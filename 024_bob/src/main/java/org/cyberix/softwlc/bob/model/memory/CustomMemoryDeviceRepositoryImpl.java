/*
 * Implements the repository over the in-memory database client. Device queries run plain SELECTs
 * on DEVICES and copy every returned column into a fresh map keyed by column name. Profile queries
 * filter PROFILES by the caller's filters plus a KEYNAME taken from the device's DOMAIN. They
 * write every profile column back into the caller's device map as well as into the emitted copy.
 * Inserts take their SQL text from the configured SqlExpressionMode and run either as one
 * statement or as a single R2DBC batch on one connection. Nothing runs until the returned Flux or
 * Mono is subscribed.
 */
package org.cyberix.softwlc.bob.model.memory;

import io.r2dbc.spi.Batch;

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

    /**
     * Qualified client bound to the in-memory H2 connection factory, so every query here targets
     * that database.
     */
    private final DatabaseClient databaseClient;

    private final SqlExpressionMode sqlExpressionMode;

    @Autowired
    public CustomMemoryDeviceRepositoryImpl(@Qualifier("memoryDatabaseClient") DatabaseClient databaseClient, SqlExpressionMode sqlExpressionMode) {
        this.databaseClient = databaseClient;

        this.sqlExpressionMode = sqlExpressionMode;
    }

    /**
     * Builds but does not run the profile query. The WHERE text from QueryUtils and the bound
     * parameters come from the same map, so every key must appear there as a named parameter.
     */
    private DatabaseClient.GenericExecuteSpec createAllMemoryProfilesQuery(Map<String, Object> device, Map<String, Object> queryParams) {
        // Copied so that adding KEYNAME never alters the caller's queryParams; a KEYNAME already
        // present in them is replaced by the device's domain.
        Map<String, Object> dbFilters = new HashMap<>(queryParams);
        // The device's DOMAIN value must be a String or the cast fails; profiles are matched by
        // keyName equal to that domain.
        String domain = (String) device.get("DOMAIN");
        dbFilters.put("KEYNAME", domain);
        final String findAllMemoryProfiles = "select * from PROFILES as pv where " + QueryUtils.getQueryParamString(dbFilters);

        DatabaseClient.GenericExecuteSpec sql = this.databaseClient.sql(findAllMemoryProfiles);
        for (Map.Entry<String, Object> queryParam : dbFilters.entrySet()) {
            sql = sql.bind(queryParam.getKey(), queryParam.getValue());
        }

        return sql;
    }

    /**
     * Maps each profile row to a copy of the device with the row's columns layered on top.
     */
    private RowsFetchSpec<Map<String, Object>> executeAllMemoryProfilesQuery(Map<String, Object> device, Map<String, Object> queryParams) {
        DatabaseClient.GenericExecuteSpec sql = createAllMemoryProfilesQuery(device, queryParams);
        return sql.map((row, metadata) -> {
            // Copy taken before this row's columns are written, so it also carries columns that
            // earlier rows put into device.
            Map<String, Object> result = new HashMap<>(device);
            for (String column : metadata.getColumnNames()) {
                // The caller's device map itself gains every profile column, including ID, PID and
                // KEYNAME, so its own ID and PID are replaced by the profile's. With several rows,
                // the last row mapped wins. For example, device {DOMAIN=a} and row {ID=7, PID=5,
                // KEYNAME=a} leave both device and result holding ID=7 and PID=5.
                device.put(column, row.get(column));
                result.put(column, row.get(column));
            }

            return result;
        });
    }

    @Override
    public Flux<Map<String, Object>> findAllMemoryProfileValuesAndFillDevice(Map<String, Object> device, Map<String, Object> queryParams) {
        return executeAllMemoryProfilesQuery(device, queryParams).all();
    }

    @Override
    public Mono<Map<String, Object>> findMemoryProfileValuesAndFillDevice(Map<String, Object> device, Map<String, Object> queryParams) {
        // one() yields an empty Mono when no profile matches and fails with
        // IncorrectResultSizeDataAccessException when more than one does.
        return executeAllMemoryProfilesQuery(device, queryParams).one();
    }

    @Override
    public Flux<Map<String, Object>> findAllMemoryDevices(Map<String, Object> queryParams) {
        // Same contract as the profile query: every queryParams key is bound by name and must
        // match a parameter in the generated WHERE text.
        final String findAllMemoryDevices = "select * from DEVICES as d where " + QueryUtils.getQueryParamString(queryParams);

        DatabaseClient.GenericExecuteSpec sql = this.databaseClient.sql(findAllMemoryDevices);
        for (Map.Entry<String, Object> queryParam : queryParams.entrySet()) {
            sql = sql.bind(queryParam.getKey(), queryParam.getValue());
        }

        // Rows become independent maps; no device map is touched here.
        return sql.map((row, metadata) -> {
            Map<String, Object> result = new HashMap<>();
            for (String column : metadata.getColumnNames()) {
                result.put(column, row.get(column));
            }

            return result;
        }).all();
    }

    /**
     * Returns at most one device whose mac matches ignoring case (the column is
     * VARCHAR_IGNORECASE) and whose updated is at least lastUpdated. No match gives an empty Mono,
     * and more than one fails it.
     */
    @Override
    public Mono<Map<String, Object>> findMemoryDevicesByMacMerged(String mac, long lastUpdated) {
        return this.databaseClient
                .sql("select * from DEVICES as d where d.mac = :mac and d.updated >= :updated")
                .bind("mac", mac)
                .bind("updated", lastUpdated)
                .map((row, metadata) -> {
                    Map<String, Object> result = new HashMap<>();
                    for (String column : metadata.getColumnNames()) {
                        result.put(column, row.get(column));
                    }

                    return result;
                }).one();
    }

    @Override
    public Mono<Map<String, Object>> findMemoryDevicesByMacInDevices(String mac, long lastUpdated) {
        // Same query as findMemoryDevicesByMacMerged without the table alias, so both return the
        // same row.
        return this.databaseClient
                .sql("select * from DEVICES where mac = :mac and updated >= :updated")
                .bind("mac", mac)
                .bind("updated", lastUpdated)
                .map((row, metadata) -> {
                    Map<String, Object> result = new HashMap<>();
                    for (String column : metadata.getColumnNames()) {
                        result.put(column, row.get(column));
                    }

                    return result;
                }).one();
    }

    @Override
    public Mono<Void> insertInTableByName(Map<String, String> memoryDevice, String tableName) {
        // then() executes the statement and discards its result, completing once the insert is
        // done or failing with the database error.
        return this.databaseClient.sql(sqlExpressionMode.buildInsertMemoryDevice(memoryDevice, tableName)).then();
    }

    @Override
    public Mono<Void> insertInTableByName(List<Map<String, String>> memoryDevices, String tableName) {
        return databaseClient
                .inConnectionMany(connection -> {
                    // All statements go to one connection in a single batch, one INSERT per map in
                    // list order.
                    Batch batch = connection.createBatch();
                    for (Map<String, String> memoryDevice : memoryDevices) {
                        batch.add(sqlExpressionMode.buildInsertMemoryDevice(memoryDevice, tableName));
                    }

                    // then() waits for the batch's results to be emitted and discards them.
                    return Flux.from(batch.execute());
                }).then();
    }

}
