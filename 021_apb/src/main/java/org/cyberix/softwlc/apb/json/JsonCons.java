package org.cyberix.softwlc.apb.json;

/**
 * Названия полей JSON-протокола СППД
 */
public final class JsonCons {
    /** МАС адрес станции */
    public static final String STA_MAC_KEY = "sta-mac";
    /** Имя пользователя */
    public static final String USER_NAME_KEY = "user-name";
    /** Идентификатор текущего сценария */
    public static final String CUR_SCENARIO_ID_KEY = "cur-scenario-id";
    /** Фактический трафик на начало сессии */
    public static final String CUR_TRAFFIC_LIMIT_KEY = "cur-traffic-limit";
    /** Текущий лимит времени сессии */
    public static final String CUR_TIME_LIMIT_KEY = "cur-time-limit";
    /** Фактическая продолжительность сессии на начало логина */
    public static final String CUR_SESSION_TIME_KEY = "cur-session-time";
    /** МАС адрес контроллера, предоставившего гостевой доступ */
    public static final String AP_MAC_KEY = "ap-mac";
    /** Ip адрес контроллера, предоставившего гостевой доступ */
    public static final String AP_IP_KEY = "ap-ip";
    /** Массив домен мобильности пользователя */
    public static final String MOBILITY_DOMAIN_LIST_KEY = "mobility-domain-list";
    /** Домен мобильности пользователя */
    public static final String MOBILITY_DOMAIN_KEY = "mobility-domain";
    /** SSID мобильности пользователя */
    public static final String SSID_KEY = "ssid";
    /** Очередной ID сценария */
    public static final String ID_KEY = "ID";
    /** Адреса для редиректа unecured AA*/
    public static final String EXTERNAL_URL_KEY = "external-url";
    /** Флаг автоматического логина unauthenticated AA*/
    public static final String START_SESSION_KEY = "start-session";
    /** Разрешенные Ip адреса для unauthenticated AA*/
    public static final String PERMITTED_IP_KEY = "permitted-ip";
    /** Список с группой разрешённых IP-адресов, к которым есть доступ во время гостевого доступа */
    public static final String PERMITTED_IP_LIST_KEY = "permitted-ip-list";
    /** Старый, простаивающий таймаут станции */
    public static final String AWAY_TIMEOUT_KEY = "away-timeout";
    /** Таймаут активной сессии для станции */
    public static final String SESSION_TIMEOUT_KEY = "session-timeout";
    /** Лимит потребляемого времени активной сессии для станции */
    public static final String TIME_LIMIT_KEY = "time-limit";
    /** Лимит трафика для активной сессии для станции */
    public static final String TRAFFIC_LIMIT_KEY = "traffic-limit";
    /** Ширина канала вниз для станции */
    public static final String BANDWIDTH_MAX_DOWN_KEY = "bandwidth-max-down";
    /** Ширина канала вверх для станции */
    public static final String BANDWIDTH_MAX_UP_KEY = "bandwidth-max-up";
    /** Политика доступа вверх для станции */
    public static final String POLICY_UP_KEY = "policy-up";
    /** Политика доступа вниз для станции */
    public static final String POLICY_DOWN_KEY = "policy-down";
    /** Описание сценария */
    public static final String SCENARIO_KEY = "scenario";
    /** Команда запроса */
    public static final String CMD_KEY = "cmd";
    /** Статус обработки */
    public static final String STATUS_KEY = "status";
    /** Значение ключа {@link #STATUS_KEY}, служащее признаком успешной обработки */
    public static final String SUCCESS_KEY = "success";
    /** Значение ключа {@link #STATUS_KEY}, служащее признаком ошибки при обработке */
    public static final String FAILED_KEY = "failed";
    /** Описание пользовтеля */
    public static final String USER_KEY = "user";
    /** Домен радиус */
    public static final String RADIUS_DOMAIN_KEY = "radius-domain";
    /** Действие с пользователем - активация или деактивация */
    public static final String ACTION_KEY = "action";
    /** Сервис, с которым не удалось произвести обмен (например, БД) */
    public static final String SERVICE_KEY = "service";
    /** Количество одновременных сессий для станции */
    public static final String SIMULTANEOUS_USE = "simultaneous-use";
    /** Причина неудачи или удаления */
    public static final String CAUSE_KEY = "cause";
    /** Ключ для вывода списка доступных AP */
    public static final String AP_LIST = "ap-list";
    /** Ключ для вывода количества AP */
    public static final String AP_TOTAL = "ap-total";
    /** Ключ для вывода списка доступных SSID */
    public static final String SSID_LIST = "ssid-list";
    /** Ключ для вывода общего количества пользователей */
    public static final String USERS_TOTAL = "users-total";
    /** Ключ для данных о конкретной станции. */
    public static final String STA_INFO = "sta-info";
    /**
     * Key names for per-station timer and counter data; no code refers to them.
     */
    public static final String STA_TIMERS = "sta-timers";
    public static final String STA_COUNTERS = "sta-counters";
    /** Массив данных по проассоциированным SSID */
    public static final String SSID_ASSOCIATION = "ssid-association";
    /** Ключ для вывода списка станций, подключенных к SSID */
    public static final String USERS = "users";
    /** Ключ для вывода количества станций в смене SSID */
    public static final String AWAY = "away";
    /** Причина обрыва соединения */
    public static final String REASON = "reason";

    /**
     * Holds only constants; the throwing constructor keeps even reflective instantiation from
     * succeeding.
     */
    private JsonCons() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
