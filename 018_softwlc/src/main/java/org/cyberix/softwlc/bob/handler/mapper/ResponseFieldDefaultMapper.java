package org.cyberix.softwlc.bob.handler.mapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;

/**
 * Маппер для ответа по умолчанию
 */
public class ResponseFieldDefaultMapper implements ResponseFieldMapper {

    @Value("${service.profile.fields}")
    private String[] serviceProfileFields;
    @Value("${domain.short.mode}")
    private boolean domainShortMode;

    /**
     * Функция для обработки запросов с param /discovery
     *
     * @param databaseObject БД с обьектами
     * @param additionalFields дополнительные поля, которые необходимо добавить
     * @return карта полей ответа
     *
     * @see ResponseFieldSberbankMapper#mapDiscoveryList(Map, Set)
     */
    @Override
    public Map<String, Object> mapDiscoveryList(Map<String, Object> databaseObject, Set<String> additionalFields) {
        Map<String, Object> result = new HashMap<>();
        result.put("apName", databaseObject.get("NAME"));
        result.put("apID", databaseObject.get("MAC"));
        result.put("grCity", databaseObject.get("CITY"));
        result.put("grRegion", databaseObject.get("REGION"));

        // DOMAIN is reversed character by character; a missing DOMAIN becomes "null" reversed,
        // i.e. "llun".
        String group = StringUtils.reverse(String.valueOf(databaseObject.get("DOMAIN")));
        if (this.domainShortMode) {
            // Applied after reversal, so the short form is the first dot-separated part of the
            // reversed string.
            group = MapperUtils.getShortGroup(group);
        }

        result.put("apGroup", group);
        for (String field : serviceProfileFields) {
            // Profile field values are read under the upper-cased field name, e.g. "vsp" from
            // "VSP", and output under the original name.
            result.put(field, databaseObject.get(field.toUpperCase()));
        }
        // Added last, so an included extra field overwrites a base key with the same JSON name.
        result.putAll(getAdditionalFields(databaseObject, additionalFields));
        return result;
    }

    /**
     * Функция для формирования полных данных об устройстве
     *
     * @param databaseObject данные об устройстве, полученные из БД
     * @return полные данные об устройстве
     *
     * @see ResponseFieldSberbankMapper#mapDetailInfo(Map)
     */
    @Override
    public Map<String, Object> mapDetailInfo(Map<String, Object> databaseObject) {
        Map<String, Object> result = new HashMap<>();
        String zip = (String) databaseObject.get("ZIP");
        String city = (String) databaseObject.get("CITY");
        String street = (String) databaseObject.get("STREET");
        String house = (String) databaseObject.get("HOUSE");

        result.put("ip", databaseObject.get("IP"));
        result.put("city", city);
        result.put("office", databaseObject.get("OFFICE"));
        result.put("firmware-version", databaseObject.get("FWVERSION"));
        result.put("serial-number", databaseObject.get("SERIALNUMBER"));
        // Empty or "null" address parts are left out, e.g. zip null and city "Moscow" give
        // "Moscow, street, house".
        result.put("full-address", MapperUtils.joinWithCheck(", ", zip, city, street, house));

        for (String field : serviceProfileFields) {
            result.put(field, databaseObject.get(field.toUpperCase()));
        }
        return result;
    }

    /**
     * Функция для получения запроса устройства, значения названий полей:
     * available и uptime
     *
     * @param databaseObject БД с обьектами
     * @return информация об состоянии устройства
     */
    @Override
    public Map<String, Object> mapStatusInfo(Map<String, Object> databaseObject) {
        Map<String, Object> result = new HashMap<>();
        result.put("available", databaseObject.get("AVAILABLE"));
        result.put("uptime", databaseObject.get("UPTIME"));
        return result;
    }

    /**
     * Функция для получения запроса устройства, значения названий полей:
     * mac и wifi-users
     *
     * @param databaseObject БД с обьектами
     * @return информация об производительности устройства
     */
    @Override
    public Map<String, Object> mapPerformanceInfo(Map<String, Object> databaseObject) {
        Map<String, Object> result = new HashMap<>();
        result.put("mac", databaseObject.get("MAC"));
        result.put("wifi-users", databaseObject.get("WIFIUSERS"));
        return result;
    }
}
