package org.cyberix.softwlc.bob.handler.mapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.cyberix.softwlc.bob.constants.LiteralConstants;

/**
 * Маппер для ответа
 */
public interface ResponseFieldMapper {

    /**
     * Функция для обработки запросов с param /discovery
     *
     * @param databaseObject БД с обьектами
     * @param additionalFields дополнительные поля, которые необходимо добавить
     * @return карта из обработанных обьектов
     *
     * @see #getAdditionalFields(Map, Set)
     */
    Map<String, Object> mapDiscoveryList(Map<String, Object> databaseObject, Set<String> additionalFields);

    /**
     * Функция для формирования полных данных об устройстве
     *
     * @param databaseObject данные об устройстве, полученные из БД
     * @return полные данные об устройстве
     */
    Map<String, Object> mapDetailInfo(Map<String, Object> databaseObject);

    /**
     * Функция для получения запроса устройства, значения названий полей:
     * available и uptime
     *
     * @param databaseObject БД с обьектами
     * @return информация об состоянии устройства
     */
    Map<String, Object> mapStatusInfo(Map<String, Object> databaseObject);

    /**
     * Функция для получения запроса устройства, значения названий полей:
     * mac и wifi-users
     *
     * @param databaseObject БД с обьектами
     * @return информация об производительности устройства
     */
    Map<String, Object> mapPerformanceInfo(Map<String, Object> databaseObject);

    /**
     * Функция для получения дополнительных полей при запросе discovery
     *
     * @param databaseObject БД с обьектами
     * @param additionalFields дополнительные поля, которые необходимо добавить
     * @return дополнительные поля, которые необходимо добавить
     *
     * @see #mapDiscoveryList(Map, Set)
     */
    default Map<String, Object> getAdditionalFields(Map<String, Object> databaseObject, Set<String> additionalFields) {
        Map<String, Object> additionalData = new HashMap<>();
        // Null or empty set gives an empty map, adding nothing to the response.
        if (additionalFields != null && !additionalFields.isEmpty()) {
            for (String field : additionalFields) {
                // Field names are case-insensitive: they are upper-cased both for the lookup of
                // the JSON name and for the record key.
                String dbFieldName = field.toUpperCase();
                String jsonName = LiteralConstants.EXTRA_FIELDS_JSON_NAMES.get(dbFieldName);
                // Only fields listed in EXTRA_FIELDS_JSON_NAMES are accepted; unknown names are
                // silently ignored.
                if (jsonName != null) {
                    Object fieldValue = databaseObject.get(dbFieldName);
                    // Fields present in the whitelist but missing from the record are omitted
                    // rather than output as null.
                    if (fieldValue != null) {
                        additionalData.put(jsonName, fieldValue);
                    }
                }
            }
        }
        return additionalData;
    }
}
