/*
 * Reads device, domain and profile data from MySQL through a reactive DatabaseClient using native
 * SQL. Domains are looked up by profile id, with a fixed default domain when the id is not
 * positive. The profile values query is assembled at call time from the configured profile field
 * names. Device rows and profile rows are each turned into a map from column name to string value,
 * and results are streamed as a Flux.
 */
package org.cyberix.softwlc.bob.model.db;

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

/**
 * Класс {@link CustomMysqlDeviceRepositoryImpl} реализует доступ
 * к базе данных MySQL на чтение данных по устройствам и доменам компании.
 * Для выполнения используются нативные {@code SQL} запросы
 *
 * @see {@linkplain CustomMysqlDeviceRepository}
 */
public class CustomMysqlDeviceRepositoryImpl implements CustomMysqlDeviceRepository {
    private static final Logger logger = LogManager.getLogger(CustomMysqlDeviceRepositoryImpl.class);
    /**
     * Profile field names from the service.profile.fields property; each one becomes a pivot
     * column alias in the profile values query.
     */
    @Value("${service.profile.fields}")
    private String[] serviceProfileFields;

    private final DatabaseClient databaseClient;

    /**
     * The REGEXP matches the profile id only as a whole element of a comma-separated list: for id
     * 5, "5" and "3,5" match but "15" does not. reverse() flips fullName before it is returned as
     * domain.
     */
    private static final String FIND_ALL_DOMAINS =
            "select reverse(d.fullName) as domain\n" +
                    "from DOMAIN_PARAMS as dp\n" +
                    "join DOMAINS as d\n" +
                    "on d.id = dp.domain_id\n" +
                    "where dp.param_name = 'profile_id' and dp.param_value REGEXP CONCAT('(^|,)', ?, '(,|$)')";

    /**
     * wifiUsers adds the two user counters, and available is inverted: 1 becomes 0, while any
     * other value, including NULL, becomes 1.
     */
    private static final String FIND_ALL_DEVICES =
            "select eog.pid,\n" +
                    "       eog.name as name,\n" +
                    "       eog.mac as mac,\n" +
                    "       eog.ip as ip,\n" +
                    "       eog.house as house,\n" +
                    "       eog.street as street,\n" +
                    "       eog.user24 + eog.user50 as wifiUsers,\n" +
                    "       if(eog.available=1, 0, 1) as available,\n" +
                    "       eog.uptime as uptime,\n" +
                    "       eog.fwVersion,\n" +
                    "       eog.zip as zip,\n" +
                    "       eog.city as city,\n" +
                    "       eog.region as region,\n" +
                    "       eog.district as district,\n" +
                    "       eog.serialNumber as serialNumber,\n" +
                    "       eog.domain as domain\n" +
                    "from CYBERIX_OBJ_GEO as eog \n" +
                    "where eog.type in ('WEP', 'WOP', 'WB') and (eog.domain = ? or eog.domain like ?)\n" +
                    "group by eog.pid";

    /**
     * The %s receives the generated pivot columns, and grouping by keyName yields one row per key.
     */
    private static final String FIND_ALL_PROFILE_VALUES =
            "select pv.id as pid, pv.key_name as keyName%s\n" +
                    "from PROFILE_VALUES as pv\n" +
                    "join PROFILE_CLASSES as pc\n" +
                    "on pv.class_id = pc.id\n" +
                    "where pc.profile_id = ? and pc.relation_id = 1 group by keyName";

    /**
     * Both placeholders get the same field name, so for field vsp the column is max(if(pc.name =
     * 'vsp', pv.value, NULL)) as vsp, which picks that class's value for each key.
     */
    private static final String FIELDS_PATTERN = ",\nmax(if(pc.name = '%s', pv.value, NULL)) as %s";

    private static final String DEFAULT_DOMAIN = "toor";

    /**
     * The qualifier selects the DatabaseClient bean named mysqlDatabaseClient.
     */
    @Autowired
    public CustomMysqlDeviceRepositoryImpl(
            @Qualifier("mysqlDatabaseClient")
                    DatabaseClient databaseClient) {
        this.databaseClient = databaseClient;
    }

    /**
     * Метод находит все домены,
     * к которым привязан профиль с заданным идентификатором,
     * на основе нативного SQL запроса
     *
     * @param profileId идентификатор профиля
     * @return {@link Flux<String>} содержащий имена доменов
     */
    @Override
    public Flux<String> findAllDomainsByProfileName(int profileId) {
        // Only a positive id is queried; zero or a negative id skips the database entirely.
        if (profileId > 0) {
            logger.debug("Execute query: \n" + FIND_ALL_DOMAINS);
            return databaseClient
                    .sql(FIND_ALL_DOMAINS)
                    .bind(0, profileId)
                    .map((row, metadata) -> (String) row.get("domain"))
                    .all();
        }

        // Emits exactly one element, so callers always receive at least one domain for a
        // non-positive id.
        return Flux.just(DEFAULT_DOMAIN);
    }

    /**
     * Метод находит значения профилей по идентификатору профиля
     * на основе нативного SQL запроса
     *
     * @param profileId идентификатор профиля
     * @return {@link Flux<Map<String, String>>} содержащий идентификатор, ключ и значения профилей
     */
    @Override
    public Flux<Map<String, String>> findAllProfileValues(int profileId) {
        StringBuilder profileFields = new StringBuilder();

        // With an empty field list, no pivot columns are added and rows carry only pid and
        // keyName.
        for (String field : serviceProfileFields) {
            profileFields.append(String.format(FIELDS_PATTERN, field, field));
        }

        String sql = String.format(FIND_ALL_PROFILE_VALUES, profileFields);

        return databaseClient
                .sql(sql)
                .bind(0, profileId)
                .map((row, metadata) -> {
                    Collection<String> columnNames = metadata.getColumnNames();
                    Map<String, String> result = new HashMap<>();
                    for (String column : columnNames) {
                        // String.valueOf turns a null column into the text "null" rather than a
                        // Java null.
                        String value = String.valueOf(row.get(column));
                        result.put(column, value);
                    }
                    return result;
                })
                .all();
    }

    /**
     * Метод для нахождения устройств в заданном домене
     *
     * @param domainName имя заданного домена
     * @return {@link Flux<Map<String, String>>} содержащий данные из таблицы cyberix_obj_geo
     */
    @Override
    public Flux<Map<String, String>> findCyberixObjGeoMergedWithProfileValues(String domainName) {
        logger.debug("Execute query: \n" + FIND_ALL_DEVICES);
        // The first binding matches the domain itself and the second, domain plus ".%", matches
        // every name under it: for "a.b", both "a.b" and "a.b.c" are returned.
        return databaseClient
                .sql(FIND_ALL_DEVICES)
                .bind(0, domainName)
                .bind(1, domainName + ".%")
                .map((row, metadata) -> {
                    Collection<String> columnNames = metadata.getColumnNames();
                    Map<String, String> result = new HashMap<>();
                    for (String column : columnNames) {
                        // A null column becomes the text "null" here too, so every map value is
                        // non-null.
                        String value = String.valueOf(row.get(column));
                        result.put(column, value);
                    }
                    return result;
                })
                .all();
    }
}
