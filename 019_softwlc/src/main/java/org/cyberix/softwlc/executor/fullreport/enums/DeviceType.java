package org.cyberix.softwlc.executor.fullreport.enums;

/**
 * тип устройств, на основе которых выбирается каким устройством воспользовался пользователь для входа в сеть.
 *   При проецировании данных на график требуется этот код проецировать на ключ из локального бандла
 */
public enum DeviceType {
    /**
     * Codes are the strings "0" to "2" and are matched exactly, so "00" or " 0" will not match.
     */
    Mobile("0", "hs.chart.type_device.legend.mobile"),
    Tablet("1", "hs.chart.type_device.legend.tablet"),
    Desktop("2", "hs.chart.type_device.legend.desktop");

    /**
     * Код устройства
     */
    private String typeCode;
    /**
     * нужный ключ для получения правильно локализованного значения
     */
    private String localeKey;

    DeviceType(String typeCode, String localeKey){
        this.typeCode = typeCode;
        this.localeKey = localeKey;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getLocaleKey() {
        return localeKey;
    }

    /**
     * Changing a key here changes it for every user of this constant, because enum instances are
     * singletons.
     */
    public void setLocaleKey(String localeKey) {
        this.localeKey = localeKey;
    }

    /**
     * Returns "n/a" both for null and for an unknown code, so callers cannot tell those two cases
     * apart.
     */
    public static String getLocaleKeyByOrderKey(String key){
        if (key == null) return "n/a";
        for (DeviceType dt : DeviceType.values()){
            if (key.equals(dt.getTypeCode())) return dt.getLocaleKey();
        }
        return "n/a";
    }
}
