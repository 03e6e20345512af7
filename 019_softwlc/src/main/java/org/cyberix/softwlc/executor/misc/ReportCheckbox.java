package org.cyberix.softwlc.executor.misc;

/**
 * Перечисление кода - заголовок
 */
public enum ReportCheckbox {
    /** Диаграмма - Количество сессий в час по методам аутентификации. */
    AUTH_METH_STAT_CHART("AUTH_METH_STAT_CHART.jrxml", "AUTH_METH_STAT", "hs.chart.auth_methods.title"),
    /** Таблица - Количество сессий в час по методам аутентификации. */
    AUTH_METH_STAT_TABLE("AUTH_METH_STAT_TABLE.jrxml", "AUTH_METH_STAT", "hs.table.auth_methods.title"),
    /** Диаграмма - Суммарное количество одновременно работающих сессий по всем федерациям. */
    HS_TOTAL_ONLINE_USERS_CHART("HS_TOTAL_ONLINE_USERS_CHART.jrxml", "HS_TOTAL_ONLINE_USERS",
            "hs.chart.total_online_users.title"),
    /** Таблица - Суммарное количество одновременно работающих сессий по всем федерациям. */
    HS_TOTAL_ONLINE_USERS_TABLE("HS_TOTAL_ONLINE_USERS_TABLE.jrxml", "HS_TOTAL_ONLINE_USERS",
            "hs.table.total_online_users.title"),
    /** Диаграмма - Суммарное количество авторизованных пользователей по всем федерациям.*/
    HS_TOTAL_NEW_USERS_CHART("HS_TOTAL_NEW_USERS_CHART.jrxml", "HS_TOTAL_NEW_USERS",
            "hs.chart.total_new_users.title"),
    /** Таблица - Суммарное количество авторизованных пользователей по всем федерациям.*/
    HS_TOTAL_NEW_USERS_TABLE("HS_TOTAL_NEW_USERS_TABLE.jrxml", "HS_TOTAL_NEW_USERS",
            "hs.table.total_new_users.title"),
    /** Диаграмма - Суммарное количество активных пользователей по всем федерациям.*/
    HS_TOTAL_RENEW_USERS_CHART("HS_TOTAL_RENEW_USERS_CHART.jrxml", "HS_TOTAL_RENEW_USERS",
            "hs.chart.total_renewed_users.title"),
    /** Таблица - Суммарное количество активных пользователей по всем федерациям.*/
    HS_TOTAL_RENEW_USERS_TABLE("HS_TOTAL_RENEW_USERS_TABLE.jrxml", "HS_TOTAL_RENEW_USERS",
            "hs.table.total_renewed_users.title"),
    /** Диаграмма - Количество сессий в час по типу устройств.*/
    HS_TYPE_DEVICES_STAT_CHART("HS_TYPE_DEVICES_STAT_CHART.jrxml", "HS_TYPE_DEVICES_STAT",
            "hs.chart.type_device.title"),
    /** Таблица - Количество сессий в час по типу устройств.*/
    HS_TYPE_DEVICES_STAT_TABLE("HS_TYPE_DEVICES_STAT_TABLE.jrxml", "HS_TYPE_DEVICES_STAT",
            "hs.table.type_device.title"),
    /** Диаграмма - Количество сессий в час по операционной системе.*/
    HS_OS_STAT_CHART("HS_OS_STAT_CHART.jrxml", "HS_OS_STAT", "hs.chart.operation_system.title"),
    /** Таблица - Количество сессий в час по операционной системе.*/
    HS_OS_STAT_TABLE("HS_OS_STAT_TABLE.jrxml", "HS_OS_STAT", "hs.table.operation_system.title"),
    /** Диаграмма - Количество сессий в час по типу браузера.*/
    HS_BROWSER_STAT_CHART("HS_BROWSER_STAT_CHART.jrxml", "HS_BROWSER_STAT", "hs.chart.browser.title"),
    /** Таблица - Количество сессий в час по типу браузера.*/
    HS_BROWSER_STAT_TABLE("HS_BROWSER_STAT_TABLE.jrxml", "HS_BROWSER_STAT", "hs.table.browser.title"),
    /** Диаграмма - Количество сессий в час по производителю оборудования.*/
    HS_DEV_MANUFACTURER_STAT_CHART("HS_DEV_MANUFACTURER_STAT_CHART.jrxml", "HS_DEV_MANUFACTURER_STAT",
            "hs.chart.manufacturer.title"),
    /** Таблица - Количество сессий в час по производителю оборудования.*/
    HS_DEV_MANUFACTURER_STAT_TABLE("HS_DEV_MANUFACTURER_STAT_TABLE.jrxml", "HS_DEV_MANUFACTURER_STAT",
            "hs.table.manufacturer.title"),
    /** Диаграмма - Количество сессий в час по языку в браузере.*/
    HS_LANG_STAT_CHART("HS_LANG_STAT_CHART.jrxml", "HS_LANG_STAT", "hs.chart.language.title"),
    /** Таблица - Количество сессий в час по языку в браузере.*/
    HS_LANG_STAT_TABLE("HS_LANG_STAT_TABLE.jrxml", "HS_LANG_STAT", "hs.table.language.title"),
    /** Диаграмма - Длительность сессии по ее продолжительности.*/
    HS_TOTAL_PERIOD_SESSIONS_CHART("HS_TOTAL_PERIOD_SESSIONS_CHART.jrxml", "HS_TOTAL_PERIOD_SESSIONS",
            "hs.chart.session_for_period.title"),
    /** Таблица - Длительность сессии по ее продолжительности.*/
    HS_TOTAL_PERIOD_SESSIONS_TABLE("HS_TOTAL_PERIOD_SESSIONS_TABLE.jrxml", "HS_TOTAL_PERIOD_SESSIONS",
            "hs.table.session_for_period.title"),
    /** Горизонтально столбчатая гистограмма - Количество повторных подключений к точке доступа/контроллеру.*/
    HS_COUNT_REVISIT_CONNECT_STAT_CHART("HS_COUNT_REVISIT_CONNECT_STAT_CHART.jrxml",
            "HS_COUNT_REVISIT_CONNECT_STAT", "hs.chart.count_revisit_connect_stat.title"),
    /** Таблица - Количество повторных подключений к точке доступа/контроллеру.*/
    HS_COUNT_REVISIT_CONNECT_STAT_TABLE("HS_COUNT_REVISIT_CONNECT_STAT_TABLE.jrxml",
            "HS_COUNT_REVISIT_CONNECT_STAT", "hs.table.count_revisit_connect_stat.title"),
    /** Диаграмма - Количество аутентификаций по типу.*/
    HS_TYPE_AUTH_STAT_CHART("HS_TYPE_AUTH_STAT_CHART.jrxml",
            "HS_TYPE_AUTH_STAT", "hs.chart.type_auth.title"),
    /** Таблица - Количество аутентификаций по типу.*/
    HS_TYPE_AUTH_STAT_TABLE("HS_TYPE_AUTH_STAT_TABLE.jrxml",
            "HS_TYPE_AUTH_STAT", "hs.table.type_auth.title"),
    /** Диаграмма*/
    HS_TOTAL_REVISIT_USERS_CHART("HS_TOTAL_REVISIT_USERS_CHART.jrxml", "HS_TOTAL_REVISIT_USERS",
            "hs.chart.total_revisit_users.title"),
    /** Таблица*/
    HS_TOTAL_REVISIT_USERS_TABLE("HS_TOTAL_REVISIT_USERS_TABLE.jrxml", "HS_TOTAL_REVISIT_USERS",
            "hs.table.total_revisit_users.title"),
    /** Таблица - Количество сессий в топовых зонах.*/
    HS_COUNT_SESSION_TOP_AREAS_CHART("", "COUNT_SESSION_TOP_AREAS",
            "hs.table.count_sessions_area.title"),
    /**
     * Unlike its chart counterpart above, this table uses the handler name with the HS_ prefix.
     * The two are therefore looked up separately.
     */
    HS_COUNT_SESSION_TOP_AREAS_TABLE("HS_COUNT_SESSION_TOP_AREAS_TABLE.jrxml", "HS_COUNT_SESSION_TOP_AREAS",
            "hs.table.count_sessions_area.title"),
    /** Диаграмма - Объем сетевого трафика.*/
    HS_TRAFFIC_STAT_CHART("HS_TRAFFIC_STAT_CHART.jrxml", "HS_TRAFFIC_STAT", "hs.chart.traffic_stat.title"),
    /** Таблица - Объем сетевого трафика.*/
    HS_TRAFFIC_STAT_TABLE("HS_TRAFFIC_STAT_TABLE.jrxml", "HS_TRAFFIC_STAT", "hs.table.traffic_stat.title"),
    /** Таблица - Объем сетевого трафика в топовых зонах.*/
    HS_TRAFFIC_TOP_AREAS_TABLE("HS_TRAFFIC_TOP_AREAS_TABLE.jrxml", "HS_TRAFFIC_TOP_AREAS",
            "hs.table.traffic_top_areas.title"),
    /**
     * Таблица - Уникальные посетители сайтов и их повторные визиты. Уникальные посетители сети и их повторные визиты.
     */
    HS_SERVICE_TRAFFIC_REVISITS_STAT_TABLE("HS_SERVICE_TRAFFIC_REVISITS_STAT_TABLE.jrxml",
            "HS_SERVICE_TRAFFIC_REVISITS_STAT", "hs.table.hs_total_tables.usersTableTitle"),
    /** Таблица - топ зон по количеству повторных подключений. */
    HS_TOP_AREA_BY_COUNT_REVISIT_CONNECT_TABLE("HS_TOP_AREA_BY_COUNT_REVISIT_CONNECT_TABLE.jrxml",
            "HS_TOP_AREA_BY_COUNT_REVISIT_CONNECT", "hs.table.top_area_by_revisits.title"),

    /** Диаграмма - Суммарное количество одновременно работающих сессий по всем федерациям.*/
    ENT_TOTAL_ONLINE_USERS_CHART("ENT_TOTAL_ONLINE_USERS_CHART.jrxml", "ENT_TOTAL_ONLINE_USERS",
            "ent.chart.total_online_users.title"),
    /** Таблица - Суммарное количество одновременно работающих сессий по всем федерациям.*/
    ENT_TOTAL_ONLINE_USERS_TABLE("ENT_TOTAL_ONLINE_USERS_TABLE.jrxml", "ENT_TOTAL_ONLINE_USERS",
            "ent.table.total_online_users.title"),
    /** Диаграмма - Суммарное количество авторизованных пользователей по всем федерациям.*/
    ENT_TOTAL_NEW_USERS_CHART("ENT_TOTAL_NEW_USERS_CHART.jrxml", "ENT_TOTAL_NEW_USERS",
            "ent.chart.total_new_users.title"),
    /** Таблица - Суммарное количество авторизованных пользователей по всем федерациям.*/
    ENT_TOTAL_NEW_USERS_TABLE("ENT_TOTAL_NEW_USERS_TABLE.jrxml", "ENT_TOTAL_NEW_USERS",
            "ent.table.total_new_users.title"),
    /** Диаграмма - Суммарное количество активных пользователей по всем федерациям.*/
    ENT_TOTAL_RENEW_USERS_CHART("ENT_TOTAL_RENEW_USERS_CHART.jrxml", "ENT_TOTAL_RENEW_USERS",
            "ent.chart.total_renewed_users.title"),
    /** Таблица - Суммарное количество активных пользователей по всем федерациям.*/
    ENT_TOTAL_RENEW_USERS_TABLE("ENT_TOTAL_RENEW_USERS_TABLE.jrxml", "ENT_TOTAL_RENEW_USERS",
            "ent.table.total_renewed_users.title"),
    /**
     * Chart - session count by session duration.
     */
    ENT_TOTAL_PERIOD_SESSIONS_CHART("ENT_TOTAL_PERIOD_SESSIONS_CHART.jrxml", "ENT_TOTAL_PERIOD_SESSIONS",
            "ent.chart.session_for_period.title"),
    /**
     * Table - session count by session duration.
     */
    ENT_TOTAL_PERIOD_SESSIONS_TABLE("ENT_TOTAL_PERIOD_SESSIONS_TABLE.jrxml", "ENT_TOTAL_PERIOD_SESSIONS",
            "ent.table.session_for_period.title"),
    /** Таблица - Количество сессий в топовых зонах.*/
    ENT_COUNT_SESSION_TOP_AREAS_TABLE("ENT_COUNT_SESSION_TOP_AREAS_TABLE.jrxml", "ENT_COUNT_SESSION_TOP_AREAS",
            "ent.table.count_sessions_area.title"),
    /** Диаграмма - Объем сетевого трафика. */
    ENT_TRAFFIC_STAT_CHART("ENT_TRAFFIC_STAT_CHART.jrxml", "ENT_TRAFFIC_STAT",
            "ent.chart.traffic_stat.title"),
    /** Таблица - Объем сетевого трафика. */
    ENT_TRAFFIC_STAT_TABLE("ENT_TRAFFIC_STAT_TABLE.jrxml", "ENT_TRAFFIC_STAT",
            "ent.table.traffic_stat.title"),
    /** Таблица - Объем сетевого трафика в топовых зонах. */
    ENT_TRAFFIC_TOP_AREAS_TABLE("ENT_TRAFFIC_TOP_AREAS_TABLE.jrxml", "ENT_TRAFFIC_TOP_AREAS",
            "ent.table.traffic_top_areas.title"),
    /** Таблица - Объем сетевого трафика по устройствам в топовых зонах. */
    ENT_TRAFFIC_DEVICES_TOP_AREAS_TABLE("ENT_TRAFFIC_TOP_AREAS_TABLE.jrxml", "ENT_TRAFFIC_DEVICES_TOP_AREAS",
            "ent.table.traffic_top_areas_devices.title"),

    /** Настройка беспроводной сети. */
    WIRELESS_NETWORK_TABLE("WIRELESS_NETWORK_TABLE.jrxml", "WIRELESS_NETWORK",
        "wireless_network.table.title"),

    /** Общий вид. */
    WIFI_SUMMARY_INFO_TABLE("", "WIFI_SUMMARY_INFO", ""),

    /** Аутентификации. */
    DOMAIN_STAT_TABLE("DOMAIN_STAT_TABLE.jrxml", "DOMAIN_STAT",
        "table.domain_stat.title"),

    /** Устройства AP. */
    DEVICES_TABLE("DEVICES_TABLE.jrxml", "DEVICES",
        "devices.table.title"),

    /** Таблица - Состояние сервисов. */
    SERVICE_STATUS_CHART("", "SERVICE_STATUS", ""),
    /**
     * Shares its handler name and empty template and title with the chart above. Only the constant
     * distinguishes the two.
     */
    SERVICE_STATUS_TABLE("", "SERVICE_STATUS", ""),

    /** Таблица-Статистика расходников МЭС и ЭСР.*/
    MES_ESR_STAT_CHART("MES_ESR_STAT_CHART.jrxml", "MES_ESR_STAT",
        "table.mes_esr.title"),
    /**
     * Shares its title key with the chart above, so getKeyByName returns the same title for
     * either.
     */
    MES_ESR_STAT_TABLE("MES_ESR_STAT_TABLE.jrxml", "MES_ESR_STAT",
        "table.mes_esr.title"),
    /**
     * Chart - service monitoring.
     */
    SERVICE_MONITORING_CHART("SERVICE_MONITORING_CHART.jrxml", "SERVICE_MONITORING",
        "service_monitoring.title.chart"),
    /**
     * Uses the chart title key as well. The trailing comma before the semicolon is legal Java and
     * ends the constant list.
     */
    SERVICE_MONITORING_TABLE("SERVICE_MONITORING_TABLE.jrxml", "SERVICE_MONITORING",
        "service_monitoring.title.chart"),;

    /**
     * Template file name, loaded relative to wherever templates live. Some constants hold "",
     * meaning no jrxml template is bound to them.
     */
    private final String checkboxXmlFile;
    /**
     * Handler name, shared by chart/table pairs. It is also the lookup key for getKeyByName, so it
     * is not unique per constant.
     */
    private final String handlerName;
    /**
     * Localization key for the block title. It is "" for constants that have no title of their
     * own.
     */
    private final String key;

    /**
     * All three arguments are stored as given. getKeyByName relies on handlerName being non-null.
     */
    ReportCheckbox(String checkboxXmlFile, String handlerName, String key) {
        this.checkboxXmlFile = checkboxXmlFile;
        this.handlerName = handlerName;
        this.key = key;
    }

    /**
     * Non-unique across constants. Use the constant itself, not this name, when the exact chart or
     * table variant matters.
     */
    public String getHandlerName() {
        return this.handlerName;
    }

    /**
     * Метод извлечения кода-заголовка по названию
     *
     * @param handlerName название обработчика
     * @return key заголовок блока
     */
    public static String getKeyByName(String handlerName) {
        // Linear scan in declaration order. Chart and table constants often share one handler
        // name, so the first declared match wins, usually the chart entry. A null or unknown name
        // matches nothing and yields the empty string.
        ReportCheckbox[] values = ReportCheckbox.values();
        for (ReportCheckbox value : values) {
            // Calling equals on the stored name keeps a null argument from throwing, because every
            // constant is built with a non-null handler name.
            if (value.getHandlerName().equals(handlerName)) {
                return value.key;
            }
        }
        // Callers get an empty string rather than null when nothing matches, so they must treat ""
        // as "no title".
        return "";
    }


    /**
     * Получить имя файла шаблона jrxml
     *
     * @return имя jrxml файла
     */
    public String getCheckboxXmlFile() {
        // May return "" for constants without a template. Check for that before resolving a file.
        return checkboxXmlFile;
    }
}
