package org.cyberix.softwlc.pcrf.vertx.web;

public enum PcrfWebPages {

    root("/", "Cyberix-PCRF monitoring pages"),
    system("/system", "Server system information"),
    cluster("/cluster", "Cluster statistics"),
    radius_nas_evict_all("/radius/secrets/reload", "Reload all NAS secrets"),
    radius_nas_evict("/radius/nas/evict", "Evict NAS by IP: ?nas_ip="),
    radius_nas_secrets("/radius/nas/list", "Get the list of NAS IPs along with their secrets and domains (from LRU map)"),
    /**
     * Listing hints separate parameters with ';' and state that results are capped at 100 unless
     * limit is given.
     */
    session_open("/session/open", "Opened sessions (limit 100 by default): ?limit=;offset=;user_name=;user_domain=;session=;nas_ip=;vrf="),
    session_stat("/session/stat", "[post] Opened sessions stat"),
    lru_session_open("/session/lru/list", "LRU map of opened sessions (limit 100 by default): ?limit=;offset="),
    lru_session_open_total("/session/lru/total", "Total number of opened sessions"),
    service_profiles("/service/profiles", "Show templates of service profiles loaded from database and stored at virtual memory"),
    service_reload("/service/reload", "Reload service profile template from database: ?service_name=;service_domain= (not mandatory, reload all if unassigned)"),
    service_personal("/service/personal", "Show personal service profiles (limit 100 by default): ?limit=;offset="),
    service_personal_reinit("/service/personal/reinit", "Reinit personal service profiles (by user/domain or ip/session) at database and send CoA: ?user_name=;user_domain=;nas_ip=;session=;service_name="),
    service_personal_reauth("/service/personal/reauth", "Reauth personal service profiles (by user/domain or ip/session), send CoA only: ?user_name=;user_domain=;nas_ip=;session=;service_name="),


    proxy("/proxy", "RADIUS proxy statistics"),

    script_delete("/script/delete", "Delete script by title and domain: ?title=;domain="),
    script_listing("/script/listing", "Get the list of available scripts: ?title=;domain="),
    script_tracking("/script/tracking", "Get current scripts tracking: ?title=;domain=;user_name=;limit=;offset="),
    script_wipe("/script/wipe", "Clean script content by title: ?title=;domain="),
    script_reload("/script/reload", "Reload script content by title & domain if any: ?title=;domain="),

    subnet_find("/subnet/find", "Find subnet by params: ?nas_ip=;vrf=;location="),
    lru_subnet("/subnet/lru", "LRU map of subnet"),
    evict_subnet("/subnet/evict", "[post] Evict subnet (post json array: nas_ip, l2interface)"),


    /**
     * The VRF name goes in the ':name' segment, so '/vrf/get/x' asks for VRF x.
     */
    vrf_get("/vrf/get/:name", "Get VRF by VRF name (from cache or database)"),
    vrf_lru("/vrf/lru", "LRU map of BRAS VRFs"),


    coa_log("/coa/log", "CoA execute log: ?subCommand=?;nas_ip=?;queued_date=?;complete_date=?;node_id=?"),

    esr_list("/esr/list", "ESR list"),
    esr_reload("/esr/list/reload", "Reload ESR properties list from DB"),

    message_map("/message", "Get message map: ?locale=en/ru"),

    filter_url_list("/filters/list", "URL filters list: ?name=;limit=;offset="),
    /**
     * The file name comes from the ':name' path segment, while the optional content flag goes in
     * the query string.
     */
    filter_url_file("/filters/file/:name", "Get URL filters file: ?content="),
    filter_url_delete("/filters/delete", "URL filters delete: ?name=;content=;"),
    filter_url_reauth("/filters/reauth", "Reauth filter at BRAS: ?filter_id="),

    apps_list("/apps/list", "Apps list: ?name=;limit=;offset="),
    apps_file("/apps/file/:name", "Get apps file by name"),
    apps_reauth("/apps/reauth", "Reauth apps at BRAS: ?apps_id="),

    data_tunnel_create("/datatunnel/create", "Init 'data tunnel create' CoA to ESR: ?ap_ip=;nas_ip="),

    ssid_changed("/ssid/changed", "SSID VLAN changed notification: ssid_name, ssid_domain (both mandatory), ap_domain(optional)"),
    shaper_changed("/shaper/changed", "AP and/or SSID shaper changed notification: ap_domain (mandatory), ssid_name, ssid_domain (both optional)"),
    shaper_inserted("/shaper/inserted", "AP shaper inserted notification: ap_domain (mandatory)"),
    shaper_deleted("/shaper/deleted", "AP shaper deleted notification: ap_domain (mandatory)"),
    /**
     * The AP domain goes in the ':name' segment, so '/shaper/get/x' asks for the shaper of domain
     * x; shaper_evict below uses the same layout.
     */
    shaper_get("/shaper/get/:name", "Get shaper for AP domain (from cache or database)"),
    shaper_evict("/shaper/evict/:name", "[post] Evict LRU shaper for AP domain (from cache)"),

    ssid_lru("/ssid/lru", "Get SSID cache for store 'security'"),
    ssid_evict("/ssid/evict", "Evict SSID cache for store 'security': ?=ssid_name;ssid_domain= (both mandatory);ap_domain= (optional)"),

    tariff_lru("/tariff/lru", "Get Tariff cache"),
    tariff_evict("/tariff/evict", "[post] Evict Tariff changed. Post JSON: tariff"),

    accountAccept("/account/accept", "Accept session found by MAC: ?mac=;service_domain=;session=;nas_ip=;vrf="),
    accountReject("/account/reject", "Reject session found by MAC: ?mac=;service_domain=;session=;nas_ip=;vrf="),
    accountDisconnect("/account/disconnect", "Disconnect session or several sessions and remove MAC-address in storage (optional): ?user_name=;user_domain=;session=;nas_ip=;vrf=;single=;mac=;remove_mac=;"),
    accountDomainDisconnect("/account/domaindisconnect", "[POST] Disconnect sessions found by service domain"),
    accountIpDisconnect("/account/ipdisconnect", "[POST] Disconnect sessions found by IP"),
    accountSessionQuery("/account/sessionquery", "[GET] Query session status from bras by session id, nas ip and vrf. Example: http://localhost:7070/account/sessionquery?session=&vrf=&nas_ip="),
    accountLoggon("/account/loggon", "[POST] Try to authorize user session. Post a JSON with fields: session, vrf, nas_ip, user_name, user_password, domain"),
    accountSsidDisconnect("/account/ssiddisconnect", "[POST] Disconnect sessions found by SSID and domain"),

    metricsMicrometerPrometheus("/metrics/prometheus", "Micrometer.io Vert.X Metrics to Prometheus"),

    hazelcast_local("/hazelcast/local", "Local Hazelcast information"),
    hazelcast_local_evict("/hazelcast/local/evict", "Evict all local Hazelcast maps"),

    doc("/doc/*", "Reed more about Cyberix.PCRF", "/doc/index.html"),

    /**
     * macGet, macDelete and macPost share the path '/mac' and differ only by the method tag in
     * their descriptions. The url therefore does not identify a single constant, so tell them
     * apart by enum name.
     */
    macGet("/mac","[get] Get first 'pcrf.macs' DB entry: ?mac=;user_domain=;"),
    macDelete("/mac","[delete] Delete all 'pcrf.macs' DB entry: ?mac=;user_domain=;"),
    macPost("/mac","[post] Insert 'pcrf.macs' DB entry"),

    trap_apexists("/trap/apexists","[post] Post information from AP exists trap"),

    getCellList("/genericap/cell/lru","[get] Get CYBERIX_OBJ_CELL cache. Parameters: ?offset=0;limit=100"),
    getGenericAPQueue("/genericap/queue/list","[get] Get GenericAP that is in queue to register. Parameters: ?offset=0;limit=100"),
    getGenericAPRegistered("/genericap/registered/list","[get] Get 'blacklisted', registered AP's. They will disappear by TTL, and can be updated or re-registered later. Parameters: ?offset=0;limit=100");

    private final String url;
    /**
     * Free text with the method tag and parameter hints.
     */
    private final String descr;
    /**
     * A concrete path for the entry, different from url only for doc.
     */
    private final String index;

    /**
     * Delegates with index set to url: system gets '/system' for both.
     */
    PcrfWebPages (String url, String descr){
        this(url, descr, url);
    }

    /**
     * Stores all three values unchanged with no checks, so a null or empty path would be kept as
     * is.
     */
    PcrfWebPages (String url, String descr, String index){
        this.url = url;
        this.descr = descr;
        this.index = index;
    }

    public String getUrl() {
        return url;
    }

    public String getDescr() {
        return descr;
    }

    /**
     * For every constant except doc, this is the same string that getUrl returns.
     */
    public String getIndex() {
        return index;
    }
}
