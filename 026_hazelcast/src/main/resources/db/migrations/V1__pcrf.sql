-- PCRF database (sql.pcrf): sessions, services, scripts, VRF, subnets, filters, CoA log, shapers, MACs.
CREATE TABLE IF NOT EXISTS sessions (
    id                         BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    session                    VARCHAR(255) NOT NULL,
    vrf                        VARCHAR(64)  NOT NULL,
    nas_ip                     VARCHAR(64)  NOT NULL,
    user_name                  VARCHAR(255) NULL,
    user_domain                VARCHAR(255) NULL,
    l2interface                VARCHAR(255) NULL,
    tariff                     VARCHAR(255) NULL,
    tariff_domain              VARCHAR(255) NULL,
    ap_domain                  VARCHAR(255) NULL,
    auth_status                INT          NULL,
    acct_status                INT          NULL,
    mac                        VARCHAR(32)  NULL,
    acctinterval               INT          NULL,
    session_timeout            BIGINT       NULL,
    last_activity              DATETIME     NULL,
    start_date                 DATETIME     NULL,
    stop_date                  DATETIME     NULL,
    auth_date                  DATETIME     NULL,
    acctsessiontime            BIGINT       NULL,
    calledstationid            VARCHAR(255) NULL,
    framedipaddress            VARCHAR(64)  NULL,
    framedprotocol             VARCHAR(64)  NULL,
    nasportid                  VARCHAR(255) NULL,
    nasporttype                VARCHAR(64)  NULL,
    acctssid                   VARCHAR(255) NULL,
    connectinfoStart           VARCHAR(255) NULL,
    connectinfoStop            VARCHAR(255) NULL,
    subscriber_version         INT          NULL,
    advertising                TINYINT(1)   NOT NULL DEFAULT 0,
    ap_bytes_input_octets_64   BIGINT       NULL,
    ap_bytes_output_octets_64  BIGINT       NULL,
    ap_bytes_inputpacketsdrop  BIGINT       NULL,
    ap_bytes_outputpacketsdrop BIGINT       NULL,
    ap_bytes_inputbytesdrop    BIGINT       NULL,
    ap_bytes_outputbytesdrop   BIGINT       NULL,
    ap_bytes_outputpacketlost  BIGINT       NULL,
    idle_timeout               BIGINT       NULL,
    UNIQUE KEY session_key (session, nas_ip, vrf),
    KEY user (user_name, user_domain)
);

CREATE TABLE IF NOT EXISTS l2_sessions (
    id                BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    session_id        BIGINT       NOT NULL,
    l2interface       VARCHAR(255) NOT NULL,
    inputoctets       BIGINT       NULL,
    outputoctets      BIGINT       NULL,
    inputpacketsdrop  BIGINT       NULL,
    outputpacketsdrop BIGINT       NULL,
    inputbytesdrop    BIGINT       NULL,
    outputbytesdrop   BIGINT       NULL,
    outputpacketlost  BIGINT       NULL,
    UNIQUE KEY (session_id, l2interface),
    FOREIGN KEY (session_id) REFERENCES sessions (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS services (
    id             BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    user_name      VARCHAR(255) NOT NULL,
    user_domain    VARCHAR(255) NOT NULL,
    service_name   VARCHAR(255) NOT NULL,
    service_domain VARCHAR(255) NULL,
    quota_time     BIGINT       NULL,
    quota_volume   BIGINT       NULL,
    quota_cron     VARCHAR(255) NULL,
    UNIQUE KEY (user_name, user_domain, service_name)
);

CREATE TABLE IF NOT EXISTS scripts (
    id        BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title     VARCHAR(255) NOT NULL,
    user_name VARCHAR(255) NOT NULL,
    domain    VARCHAR(255) NOT NULL,
    step      INT          NULL,
    UNIQUE KEY (title, domain, user_name)
);

CREATE TABLE IF NOT EXISTS vrf (
    id     BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name   VARCHAR(64)  NOT NULL UNIQUE,
    secret VARCHAR(255) NULL,
    port   INT          NULL
);

CREATE TABLE IF NOT EXISTS subnets (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    subnet_name VARCHAR(255) NULL,
    location    VARCHAR(255) NULL,
    user_domain VARCHAR(255) NULL,
    ssid_name   VARCHAR(255) NULL,
    vrf         VARCHAR(64)  NULL,
    nas_ip      VARCHAR(64)  NULL,
    ap_domain   VARCHAR(255) NULL,
    ap_id       VARCHAR(255) NULL,
    subnet_type INT          NULL,
    portal_id   VARCHAR(255) NULL,
    mac         VARCHAR(32)  NULL,
    KEY (nas_ip, location)
);

CREATE TABLE IF NOT EXISTS filters (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name        VARCHAR(255) NOT NULL UNIQUE,
    domain      VARCHAR(255) NULL,
    access_type VARCHAR(64)  NULL
);

CREATE TABLE IF NOT EXISTS filter_content (
    id           BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    filter_id    BIGINT      NOT NULL,
    content_type VARCHAR(64) NOT NULL,
    content      MEDIUMTEXT  NULL,
    FOREIGN KEY (filter_id) REFERENCES filters (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS coalog (
    id            BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    command       VARCHAR(64)  NULL,
    subCommand    VARCHAR(64)  NULL,
    coa_type      VARCHAR(32)  NULL,
    nas_ip        VARCHAR(64)  NULL,
    session       VARCHAR(255) NULL,
    vrf           VARCHAR(64)  NULL,
    node_id       VARCHAR(255) NULL,
    ap_ip         VARCHAR(64)  NULL,
    filter_id     VARCHAR(255) NULL,
    service_name  VARCHAR(255) NULL,
    apps_id       VARCHAR(255) NULL,
    queued_date   DATETIME     NULL,
    complete_date DATETIME     NULL,
    message_key   VARCHAR(255) NULL,
    message       TEXT         NULL,
    code          INT          NULL
);

CREATE TABLE IF NOT EXISTS coalog_avpairs (
    coalog_id BIGINT       NOT NULL,
    avpair    VARCHAR(255) NOT NULL,
    FOREIGN KEY (coalog_id) REFERENCES coalog (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS coalog_service_list (
    coalog_id BIGINT       NOT NULL,
    service   VARCHAR(255) NOT NULL,
    FOREIGN KEY (coalog_id) REFERENCES coalog (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS coalog_args (
    coalog_id  BIGINT       NOT NULL,
    arg        VARCHAR(255) NULL,
    arg_number INT          NOT NULL,
    FOREIGN KEY (coalog_id) REFERENCES coalog (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS shapers (
    id           BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ap_domain    VARCHAR(255) NOT NULL UNIQUE,
    average_down BIGINT       NULL,
    average_up   BIGINT       NULL,
    peak_down    BIGINT       NULL,
    peak_up      BIGINT       NULL
);

CREATE TABLE IF NOT EXISTS ssid_shapers (
    id           BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    shaper_id    BIGINT       NOT NULL,
    ssid_name    VARCHAR(255) NOT NULL,
    ssid_domain  VARCHAR(255) NULL,
    average_down BIGINT       NULL,
    average_up   BIGINT       NULL,
    peak_down    BIGINT       NULL,
    peak_up      BIGINT       NULL,
    FOREIGN KEY (shaper_id) REFERENCES shapers (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS macs (
    id            BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    mac           VARCHAR(32)  NOT NULL,
    domain        VARCHAR(255) NOT NULL,
    last_activity DATETIME     NULL,
    UNIQUE KEY (mac, domain)
);
