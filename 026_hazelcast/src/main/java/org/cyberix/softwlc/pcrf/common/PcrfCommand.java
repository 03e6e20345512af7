package org.cyberix.softwlc.pcrf.common;

/**
 * Перечисление команд, поддреживаемых МСУ PCRF.
 *
 *
 */
public enum PcrfCommand {

    /**
     * Перезагрузить текущий сервис, все данные сбрасываются
     */
    reloadService,

    /**
     * Перезагрузить все сервисы, все данные дропаются
     */
    reloadAllServices,

    /**
     * Получить профили текущего сервиса
     */
    getServiceProfiles,

    /**
     * Получить список владельцев коннектов от данного сервиса
     */
    getServicePersonal,

    /**
     * Реинициализировать данного владельца коннекта Диаметрный клиент соединится с BRAS и
     * аутентифицирует все сессии
     */
    reinitOneServicePersonal,

    /**
     * Реавторизует хосты у Diameter клиента.
     */
    reauthOneServicePersonal,

    /**
     * Реинициализировать всех владельцев коннекта в данном сервисе
     */
    reinitAllServicesPersonal,

    /**
     * Переинициализировать всех кроме Croned
     */
    reinitAllServicePersonalExceptCron,

    /**
     * Переинициализировать всех в одном хосте
     */
    initAllServicesPersonal,

    /**
     * Сбросить соединение с клиентом
     */
    resetOneServicePersonal,

    /**
     * Получить статистику в данном сервисе
     */
    getStats,

    /**
     * Получить список авторизованных сессий в данном сервисе
     */
    getLeases,

    /**
     * Перезагрузить у текущий сервис NAS-секреты
     */
    reloadNASSecrets,

    /**
     * Полчить список NAS-секретов
     */
    getNASSecretsList,

    /**
     * The enum constant names serve as the command names, so renaming one changes the name that is
     * matched, and name-based lookup with valueOf throws IllegalArgumentException for any unknown
     * or differently cased name.
     */
    evictNas,

    /**
     * Добавить сессию в LRU-кеш
     */
    acctUserSession,

    /**
     * Добавить сессию или обновить ее статус в LRU-кеше
     */
    authUserSession,

    /**
     * Добавить сессию старта пользователя в LRU-кеш и дтопрос его к BRAS
     */
    startAndAuthUserSession,

    /**
     * Получить данные LRU-кеша пользователей
     */
    getUserSessionList,

    /**
     * Получить статистику LRU-кеша пользователей
     */
    getUserSessionStat,

    /**
     * Получить количество одновременных сессий в LRU-кеше
     */
    checkSimultaneous,

    /**
     * Обновить данные пользователя в LRU-кеше
     */
    updateSession,

    /**
     * Диснконнект сессий без параметров
     */
    disconnectOtherSessions,

    /**
     * Получить список сессий пользователей в LRU-кеше
     */
    getLruUserSessionList,

    /**
     * Получить количество сессий пользователйе в LRU-кеше
     */
    getLruUserSessionListTotal,

    /**
     * Послать BRAS-пакет для изменения параметров сессии абонента
     */
    sendBrasCoa,

    /**
     * Получить лог отправленных пакетов CoA
     */
    getCoaLog,

    /**
     * Unlike its neighbours, this constant has no description of its own; its meaning follows only
     * from the code that handles it.
     */
    getEsrList,

    /**
     * Adding, removing or reordering constants changes ordinal() and the values() order, so any
     * stored or transmitted ordinals would then point to different commands; new commands are
     * safest appended at the end.
     */
    reloadEsrList,

    /**
     * Реверсирование BRAS_IP на подсеть.
     */
    findSubnets,

    /**
     * Закеширование привязки SUBNET_NAME->SSID->MAC_PREFIX
     */
    l2SubnetReload,

    /**
     * удаляет закешированную привязку SUBNET_NAME->SSID->MAC_PREFIX.
     */
    lruSubnets,

    /**
     * Запрос разрешения на авоматическое добавление клиентов для данной подсети.
     */
    autoAddSubnet,

    /**
     * Удаляет из КЭШа подсеть.
     */
    evictSubnet,

    /**
     * Удаляет из КЭШа все подсети, привязанные к данной точке доступа.
     */
    cleanSubnetsForAp,

    /**
     * Проверяем, привязана ли данная подсеть к MCU.
     */
    checkMacSubnet,

    /**
     * Получить VRF.
     */
    getVrf,

    /**
     * Commands whose names begin with lru, such as lruSubnets and lruSsid, are matched by their
     * exact spelling, and this one keeps the same Lru casing as getLruUserSessionList.
     */
    getLruVrfList,

    /**
     * Статус перезагрузки сессионного скрипта пользователя на мосту/ABON.
     */
    getScriptTrack,

    /**
     * Перезагрузить сессионный скрипт пользователя на мосту/ABON.
     */
    reloadScript,

    /**
     * Удалить сессионный скрипт пользователя на мосту/ABON.
     */
    deleteScript,

    /**
     * Очистить содержимое всех скриптов.
     */
    wipeScriptContent,

    /**
     * Получить содержимое всех скриптов.
     */
    getScriptsList,

    /**
     * Получить статус отслеживания скриптов.
     */
    getScriptsTracking,

    /**
     * Перейти на следующий этап авторизации.
     */
    goNextStage,

    /**
     * Получить список L7-фильтров.
     */
    getFilterList,

    /**
     * Получить контент L7-фильтра.
     */
    getFilterContent,

    /**
     * Удалить L7-фильтр.
     */
    deleteFilter,

    /**
     * Удалить трафикового фильтра из кэша.
     */
    deleteFilterCache,

    /**
     * Реаутентификация всех сессий после смены фильтра.
     */
    filterReauth,

    /**
     * Получить список всех приложений.
     */
    getAppsList,

    /**
     * Получить содержимое приложения.
     */
    getAppsContent,

    /**
     * Сохранить содержимое приложения.
     */
    saveApps,

    /**
     * Удалить приложение.
     */
    deleteApps,

    /**
     * Реаутентификация всех сессий после смены приложений.
     */
    appsReauth,

    /**
     * Событие по добавлению или изменению Service Set Id.
     */
    ssidChanged,

    /**
     * Событие по добавлению или изменению шейпера.
     */
    shaperChanged,

    /**
     * Событие по добавлению шейпера.
     */
    shaperInserted,

    /**
     * Событие по удалению шейпера.
     */
    shaperDeleted,

    /**
     * Получить шейпер.
     */
    shaperGet,

    /**
     * Удалить шейпер из локального кеша.
     */
    shaperEvictLocal,

    /**
     * Удалить шейпер из кеша.
     */
    shaperEvict,

    /**
     * Получить SSID абонента.
     */
    lruSsid,

    /**
     * Удалить SSID из кеша.
     */
    evictSsid,

    /**
     * Закеширование или обновление данных по домену.
     */
    accountAccept,

    /**
     * Удаление параметров домена из кэша по имени домена.
     */
    accountReject,

    /**
     * Дисконнект абонента по параметрам домена.
     */
    accountDisconnect,

    /**
     * Удаление абонента из кэша и дисконнект по IP-адресу.
     */
    accountIpDisconnect,

    /**
     * Дисконнект абонента по имени домена
     */
    accountDomainDisconnect,

    /**
     * Дисконнект абонента по SSID.
     */
    accountSsidDisconnect,

    /**
     * Получение информации о MAC.
     */
    macGet,

    /**
     * Удаление MAC из кэша.
     */
    macDelete,

    /**
     * Добавление в кэш информации о MAC.
     */
    macPost,

    /**
     * Запрос метрик на узле PCRF
     */
    getMetrics,

    /**
     * Every constant must stay a valid Java identifier that is unique within the enum, since a
     * duplicate name fails compilation.
     */
    getLruTariff,

    evictTariff,

    /**
     * The two store commands are kept as separate constants and are told apart only by their
     * names.
     */
    storeExpiredSession,

    storeCachedSession,

    /**
     * Запрос наличия AP в сети
     */
    trapApExists, getNextTime, getCellList, getRegisteredAPList, getAPQueueList
}
