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
        Map<String, Object> stringObjectHashMap = new HashMap<>();
        stringObjectHashMap.put("apName", databaseObject.get("NAME"));
        stringObjectHashMap.put("apID", databaseObject.get("MAC"));
        stringObjectHashMap.put("grCity", databaseObject.get("CITY"));
        stringObjectHashMap.put("grRegion", databaseObject.get("REGION"));

        // DOMAIN is reversed character by character; a missing DOMAIN becomes "null" reversed,
        // i.e. "llun".
        String group = StringUtils.reverse(String.valueOf(databaseObject.get("DOMAIN")));
        if (this.domainShortMode) {
            // Applied after reversal, so the short form is the first dot-separated part of the
            // reversed string.
            group = MapperUtils.getShortGroup(group);
        }

        stringObjectHashMap.put("apGroup", group);
        for (String field : serviceProfileFields) {
            // Profile field values are read under the upper-cased field name, e.g. "vsp" from
            // "VSP", and output under the original name.
            stringObjectHashMap.put(field, databaseObject.get(field.toUpperCase()));
        }
        // Added last, so an included extra field overwrites a base key with the same JSON name.
        stringObjectHashMap.putAll(getAdditionalFields(databaseObject, additionalFields));
        return stringObjectHashMap;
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
        Map<String, Object> stringObjectHashMap = new HashMap<>();
        String zip = (String) databaseObject.get("ZIP");
        String city = (String) databaseObject.get("CITY");
        String street = (String) databaseObject.get("STREET");
        String house = (String) databaseObject.get("HOUSE");

        stringObjectHashMap.put("ip", databaseObject.get("IP"));
        stringObjectHashMap.put("city", city);
        stringObjectHashMap.put("office", databaseObject.get("OFFICE"));
        stringObjectHashMap.put("firmware-version", databaseObject.get("FWVERSION"));
        stringObjectHashMap.put("serial-number", databaseObject.get("SERIALNUMBER"));
        // Empty or "null" address parts are left out, e.g. zip null and city "Moscow" give
        // "Moscow, street, house".
        stringObjectHashMap.put("full-address", MapperUtils.joinWithCheck(", ", zip, city, street, house));

        for (String field : serviceProfileFields) {
            stringObjectHashMap.put(field, databaseObject.get(field.toUpperCase()));
        }
        return stringObjectHashMap;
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
        Map<String, Object> stringObjectHashMap = new HashMap<>();
        stringObjectHashMap.put("available", databaseObject.get("AVAILABLE"));
        stringObjectHashMap.put("uptime", databaseObject.get("UPTIME"));
        return stringObjectHashMap;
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
        Map<String, Object> stringObjectHashMap = new HashMap<>();
        stringObjectHashMap.put("mac", databaseObject.get("MAC"));
        stringObjectHashMap.put("wifi-users", databaseObject.get("WIFIUSERS"));
        return stringObjectHashMap;
    }
}
