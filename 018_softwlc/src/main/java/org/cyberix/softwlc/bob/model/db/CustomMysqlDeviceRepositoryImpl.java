/*
 * Reads devices, domain names and profile values through the mysqlDatabaseClient and passes each
 * device or profile row on as a map of column name to string. NULL values go through valueOf, so
 * the maps fit the NOT NULL columns of the in-memory tables. The profile query is assembled on
 * each call from service.profile.fields. H2Configuration turns the same property into PROFILES
 * columns, so the pivot columns match that table.
 */
package org.cyberix.softwlc.bob.model.db;

import io.r2dbc.spi.ReadableMetadata;
import io.r2dbc.spi.Row;
import io.r2dbc.spi.RowMetadata;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.r2dbc.core.DatabaseClient;

import reactor.core.publisher.Flux;

public class CustomMysqlDeviceRepositoryImpl implements CustomMysqlDeviceRepository {

    private static final Logger logger = LogManager.getLogger(CustomMysqlDeviceRepositoryImpl.class);

    /**
     * Read only by findAllProfileValues; an empty list leaves just pid and keyName in the pivot
     * query.
     */
    @Value("${service.profile.fields}")
    private String[] serviceProfileFields;

    private final DatabaseClient databaseClient;

    /**
     * The profile_id value is a comma-separated list, and the pattern matches the id only as a
     * whole element: for profile 7, '3,7,12' matches, while for profile 1 it does not, since the 1
     * in 12 is followed by 2. Each name comes back with the characters of d.fullName reversed.
     */
    private static final String FIND_ALL_DOMAINS = """
            select reverse(d.fullName) as domain
            from DOMAIN_PARAMS as dp
            join DOMAINS as d
            on d.id = dp.domain_id
            where dp.param_name = 'profile_id' and dp.param_value REGEXP CONCAT('(^|,)', ?, '(,|$)')
            """;

    /**
     * Returns one row per pid. wifiUsers sums the two user counters, and available is inverted: a
     * stored 1 gives 0, and any other value, NULL included, gives 1.
     */
    private static final String FIND_ALL_DEVICES = """
            select eog.pid,
                   eog.name as name,
                   eog.mac as mac,
                   eog.ip as ip,
                   eog.house as house,
                   eog.street as street,
                   eog.user24 + eog.user50 as wifiUsers,
                   if(eog.available=1, 0, 1) as available,
                   eog.uptime as uptime,
                   eog.fwVersion,
                   eog.zip as zip,
                   eog.city as city,
                   eog.region as region,
                   eog.district as district,
                   eog.serialNumber as serialNumber,
                   eog.domain as domain,
                   eog.office as office
            from CYBERIX_OBJ_GEO as eog
            where eog.type in ('WEP', 'WOP', 'WB') and (eog.domain = ? or eog.domain like ?)
            group by eog.pid
            """;

    /**
     * %s receives one FIELDS_PATTERN block per configured profile field. This pivots the
     * PROFILE_VALUES rows of each keyName into one column per field; min(pv.id) keys each keyName by
     * the same row on every load.
     */
    private static final String FIND_ALL_PROFILE_VALUES = """
            select min(pv.id) as pid, pv.key_name as keyName%s
            from PROFILE_VALUES as pv
            join PROFILE_CLASSES as pc
            on pv.class_id = pc.id
            where pc.profile_id = ? and pc.relation_id = 1 group by keyName
            """;

    /**
     * Example for field ssid: appends ", max(if(pc.name = 'ssid', pv.value, NULL)) as ssid", so
     * that column holds the largest value stored under that class name within the keyName group,
     * or NULL when there is none.
     */
    private static final String FIELDS_PATTERN = """
            ,
            max(if(pc.name = '%s', pv.value, NULL)) as %s""";

    private static final String DEFAULT_DOMAIN = "toor";

    /**
     * A SQL NULL becomes "0" in a number column and "" in any other, values that the NOT NULL
     * columns of the in-memory tables accept.
     */
    private static String valueOf(Row row, RowMetadata metadata, String column) {
        Object value = row.get(column);
        if (value == null) {
            Class<?> type = metadata.getColumnMetadata(column).getJavaType();
            return type != null && Number.class.isAssignableFrom(type) ? "0" : "";
        }
        return String.valueOf(value);
    }

    @Autowired
    public CustomMysqlDeviceRepositoryImpl(@Qualifier("mysqlDatabaseClient") DatabaseClient databaseClient) {
        this.databaseClient = databaseClient;
    }

    @Override
    public Flux<String> findAllDomainsByProfileName(int profileId) {
        // Ids of zero or below skip the database, and the Flux then holds only DEFAULT_DOMAIN.
        if (profileId > 0) {
            logger.debug("Execute query: \n" + FIND_ALL_DOMAINS);
            return databaseClient.sql(FIND_ALL_DOMAINS)
                    .bind(0, profileId)
                    .map((row, metadata) -> (String) row.get("domain"))
                    .all();
        }
        return Flux.just(DEFAULT_DOMAIN);
    }

    @Override
    public Flux<Map<String, String>> findAllProfileValues(int profileId) {
        StringBuilder profileFields = new StringBuilder();
        for (String field : serviceProfileFields) {
            profileFields.append(FIELDS_PATTERN.formatted(field, field));
        }
        // With fields ssid and vlan the select list becomes pid, keyName, ssid, vlan, and every
        // emitted map has those four keys.
        String sql = FIND_ALL_PROFILE_VALUES.formatted(profileFields);
        return databaseClient.sql(sql)
                .bind(0, profileId)
                .map((row, metadata) -> {
                    // Column names come from each row's metadata, so the map keys follow the
                    // aliases in the query rather than a fixed list.
                    Collection<String> columnNames = metadata.getColumnMetadatas().stream()
                            .map(ReadableMetadata::getName)
                            .toList();
                    Map<String, String> result = new HashMap<>();
                    for (String column : columnNames) {
                        result.put(column, valueOf(row, metadata, column));
                    }
                    return result;
                })
                .all();
    }

    @Override
    public Flux<Map<String, String>> findCyberixObjGeoMergedWithProfileValues(String domainName) {
        logger.debug("Execute query: \n" + FIND_ALL_DEVICES);
        // The first marker matches the domain itself and the second every name below it: for
        // 'corp.east', the pattern 'corp.east.%' admits 'corp.east.site1' but not 'corp.eastern'.
        return databaseClient.sql(FIND_ALL_DEVICES)
                .bind(0, domainName)
                .bind(1, domainName + ".%")
                .map((row, metadata) -> {
                    Collection<String> columnNames = metadata.getColumnMetadatas().stream()
                            .map(ReadableMetadata::getName)
                            .toList();
                    Map<String, String> result = new HashMap<>();
                    for (String column : columnNames) {
                        result.put(column, valueOf(row, metadata, column));
                    }
                    return result;
                })
                .all();
    }

}
