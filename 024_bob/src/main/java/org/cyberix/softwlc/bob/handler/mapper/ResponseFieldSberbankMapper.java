package org.cyberix.softwlc.bob.handler.mapper;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;

/**
 * Класс {@link ResponseFieldSberbankMapper} определяет
 * алгоритм маппинга полей бизнес логики для отдельной компании,
 * алгоритм форматирования полей из таблицы базы данных в это представление
 */
public class ResponseFieldSberbankMapper implements ResponseFieldMapper {
    public static final String GR_TB = "grTB";
    public static final String OFFICE_NAME = "officeName";
    public static final String VSP = "vsp";
    public static final String VSP_NUMBER = "vspNumber";
    public static final String VSP_ADDRESS = "vspAddress";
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
        String group = (String) databaseObject.get("DOMAIN");
        String region = (String) databaseObject.get("REGION");
        String office = (String) databaseObject.get("OFFICE");
        // Stays "" unless grTB is among the configured fields, so the later join then simply omits
        // it.
        String grTB = "";

        result.put("apName", databaseObject.get("NAME"));
        result.put("apID", databaseObject.get("MAC"));
        result.put("apRtcGroup", group);
        result.put("grCity", databaseObject.get("CITY"));
        result.put("grRegion", region);

        String zip = (String) databaseObject.get("ZIP");
        String city = (String) databaseObject.get("CITY");
        String street = (String) databaseObject.get("STREET");
        String house = (String) databaseObject.get("HOUSE");
        // Same address formatting as full-address in detail-info, exposed here as vspAddress.
        String vspAddress = MapperUtils.joinWithCheck(", ", zip, city, street, house);

        result.put(VSP_ADDRESS, vspAddress);

        for (String field : serviceProfileFields) {
            // The vsp field is renamed to vspNumber instead of keeping its configured name.
            if (VSP.equals(field)) {
                String vsp = (String) databaseObject.get(field.toUpperCase());
                result.put(VSP_NUMBER, vsp);
            } else if (GR_TB.equals(field)) {
                // getOrDefault only covers a missing key; a present null still yields null, which
                // the join then drops.
                grTB = (String) databaseObject.getOrDefault(GR_TB.toUpperCase(), "");
                result.put(GR_TB, grTB);
            } else if (OFFICE_NAME.equals(field)) {
                // officeName replaces the OFFICE column value for the group path and is not itself
                // put into the result.
                office = (String) databaseObject.getOrDefault(OFFICE_NAME.toUpperCase(), "");
            } else {
                result.put(field, databaseObject.get(field.toUpperCase()));
            }
        }

        // The group must be built after the loop, since grTB and office may be overwritten inside
        // it. Example: grTB "38", region "Moscow", office "Main" gives "38/Moscow/Main"; an empty
        // grTB gives "Moscow/Main".
        String apGroup = MapperUtils.joinWithCheck("/", grTB, region, office);

        result.put("apGroup", apGroup);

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
        String zip = (String) databaseObject.get("ZIP");
        String city = (String) databaseObject.get("CITY");
        String street = (String) databaseObject.get("STREET");
        String house = (String) databaseObject.get("HOUSE");

        result.put("ip", databaseObject.get("IP"));
        result.put("city", city);
        result.put("firmware-version", databaseObject.get("FWVERSION"));
        result.put("serial-number", databaseObject.get("SERIALNUMBER"));
        result.put("full-address", MapperUtils.joinWithCheck(", ", zip, city, street, house));

        for (String field : serviceProfileFields) {
            // In detail-info officeName is published under the key "office" instead of its own
            // name.
            if (OFFICE_NAME.equals(field)) {
                result.put("office", databaseObject.get(OFFICE_NAME.toUpperCase()));
            } else {
                result.put(field, databaseObject.get(field.toUpperCase()));
            }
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
