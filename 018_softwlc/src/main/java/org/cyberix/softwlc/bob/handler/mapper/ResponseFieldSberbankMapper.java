package org.cyberix.softwlc.bob.handler.mapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;

/**
 * Маппер для ответа с группой из полей профиля и адресом ВСП
 */
public class ResponseFieldSberbankMapper implements ResponseFieldMapper {

    public static final String GR_TB = "grTB";
    public static final String OFFICE_NAME = "officeName";
    public static final String VSP = "vsp";
    public static final String VSP_NUMBER = "vspNumber";
    public static final String VSP_ADDRESS = "vspAddress";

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
     * @see ResponseFieldDefaultMapper#mapDiscoveryList(Map, Set)
     */
    @Override
    public Map<String, Object> mapDiscoveryList(Map<String, Object> databaseObject, Set<String> additionalFields) {

        Map<String, Object> result = new HashMap<>();
        String region = (String) databaseObject.get("REGION");
        // OFFICE is the fallback; it is replaced only when officeName is a configured profile
        // field, even by an empty string.
        String office = (String) databaseObject.get("OFFICE");//default value
        // Stays empty unless grTB is a configured profile field, and then joinWithCheck drops it
        // from apGroup.
        String grTB = "";

        String group = StringUtils.reverse(String.valueOf(databaseObject.get("DOMAIN")));
        if (this.domainShortMode) {
            group = MapperUtils.getShortGroup(group);
        }
        result.put("apName", databaseObject.get("NAME"));
        result.put("apID", databaseObject.get("MAC"));
        // Here the domain goes to apRtcGroup; apGroup is built later from profile values.
        result.put("apRtcGroup", group);
        result.put("grCity", databaseObject.get("CITY"));
        result.put("grRegion", region);

        String zip = (String) databaseObject.get("ZIP");
        String city = (String) databaseObject.get("CITY");
        String street = (String) databaseObject.get("STREET");
        String house = (String) databaseObject.get("HOUSE");
        String vspAddress = MapperUtils.joinWithCheck(", ", zip, city, street, house);
        result.put(VSP_ADDRESS, vspAddress);

        for (String field : serviceProfileFields) {
            // vsp is output as vspNumber, not under its own name.
            if (VSP.equals(field)) {
                String vsp = (String) databaseObject.get(field.toUpperCase());
                result.put(VSP_NUMBER, vsp);
            } else if (GR_TB.equals(field)) {
                grTB = (String) databaseObject.getOrDefault(GR_TB.toUpperCase(), "");
                result.put(GR_TB, grTB);
            } else if (OFFICE_NAME.equals(field)) {
                // officeName is not output directly; it only takes part in apGroup.
                office = (String) databaseObject.getOrDefault(OFFICE_NAME.toUpperCase(), "");
            } else {
                result.put(field, databaseObject.get(field.toUpperCase()));
            }
        }

        // E.g. grTB "38", region "Moscow", office "7" give "38/Moscow/7"; empty parts are skipped
        // without extra slashes.
        String apGroup = MapperUtils.joinWithCheck("/", grTB, region, office);
        result.put("apGroup", apGroup);
        // Added last, so an included extra field can overwrite any key above.
        result.putAll(getAdditionalFields(databaseObject, additionalFields));
        return result;
    }

    /**
     * Функция для формирования полных данных об устройстве
     *
     * @param databaseObject данные об устройстве, полученные из БД
     * @return полные данные об устройстве
     *
     * @see ResponseFieldDefaultMapper#mapDetailInfo(Map)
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
            if (OFFICE_NAME.equals(field)) {
                // In detail output officeName is put under "office".
                result.put("office", databaseObject.get(OFFICE_NAME.toUpperCase()));
            } else {
                result.put(field, databaseObject.get(field.toUpperCase()));
            }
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
