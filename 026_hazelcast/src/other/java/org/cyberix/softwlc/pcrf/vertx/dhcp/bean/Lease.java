package org.cyberix.softwlc.pcrf.vertx.dhcp.bean;

import io.vertx.core.json.JsonObject;

import java.util.Objects;

import org.cyberix.softwlc.pcrf.vertx.dhcp.MacUtils;

/**
 * Лиз — связка mac-адреса с ip-адресом
 */
public class Lease {
    /** Название ключа для поиска по {@code mac}*/
    public static final String KEY_MAC = "mac";

    /** Название ключа для для поиска по {@code ip}*/
    public static final String KEY_IP = "ip";

    /** Название ключа для поиска логической сети {@code vrf}*/
    public static final String KEY_VRF = "vrf";

    /**
     * MAC-адрес леза
     */
    private final String mac;

    /**
     * IP-адрес леза
     */
    private final String ip;

    /**
     * Логическая сеть
     */
    private final String vrf;

    /**
     * Конструктор из отдельных полей
     *
     * @param mac MAC-адрес
     * @param ip IP-адрес
     * @param vrf логическая сеть
     */
    public Lease(String mac, String ip, String vrf) {
        // The MAC is normalized and a null ip or vrf is rejected, so every lease built here can
        // serve as a cache key and a query.
        this.mac = MacUtils.normalize(mac);
        this.ip = Objects.requireNonNull(ip, "ip");
        this.vrf = Objects.requireNonNull(vrf, "vrf");
    }

    /**
     * Конструктор из JSON-объекта
     *
     * @param json JSON-объект
     */
    public Lease(JsonObject json) {
        // No checks here: a missing key leaves the field null, and a value of a non-string type
        // makes getString throw.
        String rawMac = json.getString(KEY_MAC);
        this.mac = MacUtils.normalize(rawMac);
        this.ip = json.getString(KEY_IP);
        this.vrf = json.getString(KEY_VRF);
    }

    /**
     * Получить MAC-адрес
     *
     * @return MAC-адрес
     */
    public String getMac() {
        return mac;
    }

    /**
     * Получить IP-адрес
     *
     * @return IP-адрес
     */
    public String getIp() {
        return ip;
    }

    /**
     * Получить логическую сеть
     *
     * @return логическая сеть
     */
    public String getVrf() {
        return vrf;
    }

    /**
     * Преобразовать в JSON-объект
     *
     * @return JSON-объект
     */
    public JsonObject toJson() {
        // Uses the same KEY_* names that LeaseStorage queries, so a saved document can be found
        // again by ip and vrf.
        return new JsonObject()
                .put(KEY_MAC, mac)
                .put(KEY_IP, ip)
                .put(KEY_VRF, vrf);
    }

    @Override
    public String toString() {
        return mac + ": " + ip + " (" + vrf + ")";
    }
}
