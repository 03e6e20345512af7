package org.cyberix.softwlc.bob.handler.mapper;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;

/**
 * Класс {@link ResponseFieldDefaultMapper} определяет
 * алгоритм маппинга полей бизнес логики для {@code всех} компаний,
 * алгоритм форматирования полей из таблицы базы данных в это представление
 */
public class ResponseFieldDefaultMapper implements ResponseFieldMapper {
    @Value("${service.profile.fields}")
    private String[] serviceProfileFields;

    /**
     * Метод определяет алгоритм маппинга и форматирования полей
     * для запроса типа {@code discovery-list}
     *
     * @param databaseObject объект содержащий поля из БД
     * @return объект с полями в формате бизнес логики
     */
    @Override
    public Map<String, Object> mapDiscoveryList(Map<String, Object> databaseObject) {
        Map<String, Object> result = new HashMap<>();

        // Missing keys map to null values in the result; HashMap accepts them.
        result.put("apName", databaseObject.get("NAME"));
        result.put("apID", databaseObject.get("MAC"));
        result.put("apGroup", databaseObject.get("DOMAIN"));
        result.put("grCity", databaseObject.get("CITY"));
        result.put("grRegion", databaseObject.get("REGION"));

        // Each configured profile field is copied under its own name, read from the upper-cased
        // key. The repository aliases these columns by the same names, so the upper-case lookup
        // only matches if the row keys were upper-cased along the way; otherwise the value is
        // null.
        for (String field : serviceProfileFields) {
            result.put(field, databaseObject.get(field.toUpperCase()));
        }

        return result;
    }

    /**
     * Метод определяет алгоритм маппинга и форматирования полей
     * для запроса типа {@code detail-info}
     *
     * @param databaseObject объект содержащий поля из БД
     * @return объект с полями в формате бизнес логики
     */
    @Override
    public Map<String, Object> mapDetailInfo(Map<String, Object> databaseObject) {
        Map<String, Object> result = new HashMap<>();
        // Casts assume String values; a non-String value in the map throws ClassCastException
        // here.
        String zip = (String) databaseObject.get("ZIP");
        String city = (String) databaseObject.get("CITY");
        String street = (String) databaseObject.get("STREET");
        String house = (String) databaseObject.get("HOUSE");

        result.put("ip", databaseObject.get("IP"));
        result.put("city", city);
        result.put("office", databaseObject.get("OFFICE"));
        result.put("firmware-version", databaseObject.get("FWVERSION"));
        result.put("serial-number", databaseObject.get("SERIALNUMBER"));
        // Missing address parts are omitted rather than leaving empty ", , " gaps.
        result.put("full-address", MapperUtils.joinWithCheck(", ",zip, city, street, house));
        for (String field : serviceProfileFields) {
            result.put(field, databaseObject.get(field.toUpperCase()));
        }

        return result;
    }

    /**
     * Метод определяет алгоритм маппинга и форматирования полей
     * для запроса типа {@code status-info}
     *
     * @param databaseObject объект содержащий поля из БД
     * @return объект с полями в формате бизнес логики
     */
    @Override
    public Map<String, Object> mapStatusInfo(Map<String, Object> databaseObject) {
        Map<String, Object> result = new HashMap<>();

        result.put("available", databaseObject.get("AVAILABLE"));
        result.put("uptime", databaseObject.get("UPTIME"));

        return result;
    }

    /**
     * Метод определяет алгоритм маппинга и форматирования полей
     * для запроса типа {@code performance-info}
     *
     * @param databaseObject объект содержащий поля из БД
     * @return объект с полями в формате бизнес логики
     */
    @Override
    public Map<String, Object> mapPerformanceInfo(Map<String, Object> databaseObject) {
        Map<String, Object> result = new HashMap<>();

        result.put("mac", databaseObject.get("MAC"));
        result.put("wifi-users", databaseObject.get("WIFIUSERS"));

        return result;
    }
}
