package org.cyberix.softwlc.getradiusdata.bts;

/**
 * Класс хранения информации по точке доступа.
 *
 */
public class WrlCell {

    /**
     * Уникальный идентификатор точки доступа, на основании которого строится ее ключ на сервере.
     */
    private final int id;

    /**
     * MAC-адрес точки доступа.
     */
    private final String mac;

    /**
     * BSSID, используемый пользователем при поиске сигнала точек доступа для подключения к ним.
     */
    private final String cell;

    /**
     * Уникальное в рамках сервера программное имя, по которому можно ассоциировать точку доступа с ее владельцем. Является
     * ссылкой для информации о владельце точки доступа.
     */
    private final String regionId;

    /**
     * Конструктор.
     *
     * @param id    уникальное идентификатор точки доступа, на основании которого строится ее ключ на сервере.
     * @param mac   MAC-адрес точки доступа.
     * @param cell  BSSID, используемый пользователем при поиске сигнала точек доступа для подключения к ним.
     * @param regionId Уникальное в рамках сервера программное имя, по которому можно ассоциировать точку доступа с ее
     *                 владельцем.
     */
    public WrlCell(int id, String mac, String cell, String regionId) {
        // All fields are final and stored as given, with no null or format checks; validity is
        // left to isValid.
        this.id = id;
        this.mac = mac;
        this.cell = cell;
        this.regionId = regionId;
    }

    /**
     * Получить идентификатор точки доступа.
     *
     * @return Идентификатор точки доступа.
     */
    public int getId() {
        return id;
    }

    /**
     * Получить MAC-адрес точки доступа.
     *
     * @return MAC-адрес точки доступа.
     */
    public String getMac() {
        return mac;
    }

    /**
     * Получить BSSID, используемый пользователем при поиске сигнала точек доступа для подключения к ним.
     *
     * @return BSSID, используемый пользователем.
     */
    public String getCell() {
        return cell;
    }

    /**
     * Получить уникальное в рамках сервера программное имя, по которому можно ассоциировать точку доступа с ее владельцем. Является
     * ссылкой для информации о владельце точки доступа.
     *
     * @return Уникальное программное имя точки доступа
     */
    public String getRegionId() {
        return regionId;
    }

    /**
     * A cell counts as valid only when its MAC is set; id, BSSID and region are not checked, so a
     * cell with null BSSID or region still passes.
     */
    public boolean isValid(){
        return this.mac != null;
    }

}
