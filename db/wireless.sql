-- Wireless database (wireless), MySQL/MariaDB dialect.
-- Load: mysql -h 127.0.0.1 -u root wireless < db/wireless.sql

-- pcrf (026_hazelcast): SSIDs with their parameters, their links to NAS and the per-link parameters
CREATE TABLE IF NOT EXISTS SSID (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name        VARCHAR(255) NOT NULL,
    domain_name VARCHAR(255) NOT NULL,
    security    INT          NULL,
    ssidtype    INT          NULL,
    status      INT          NULL
);

CREATE TABLE IF NOT EXISTS SSID_PARAMS (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    parent_id   BIGINT       NOT NULL,
    param_name  VARCHAR(255) NOT NULL,
    param_value VARCHAR(1024) NULL,
    KEY (parent_id)
);

CREATE TABLE IF NOT EXISTS SSID_LINK (
    id      BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ssid_id BIGINT      NOT NULL,
    nas_ip  VARCHAR(64) NOT NULL,
    KEY (ssid_id)
);

CREATE TABLE IF NOT EXISTS SSID_EXTENDED (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    link_id     BIGINT       NOT NULL,
    param_name  VARCHAR(255) NOT NULL,
    param_value VARCHAR(1024) NULL,
    KEY (link_id)
);

-- nbi (012_nbi): SSID descriptions and dates, link dates, captive portal instances
ALTER TABLE SSID ADD COLUMN IF NOT EXISTS descr       VARCHAR(255) NULL;
ALTER TABLE SSID ADD COLUMN IF NOT EXISTS create_date DATETIME     NULL;
ALTER TABLE SSID ADD COLUMN IF NOT EXISTS update_date DATETIME     NULL;
ALTER TABLE SSID_LINK ADD COLUMN IF NOT EXISTS create_date     DATETIME NULL;
ALTER TABLE SSID_LINK ADD COLUMN IF NOT EXISTS last_check_date DATETIME NULL;

CREATE TABLE IF NOT EXISTS CP_INSTANCE (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name        VARCHAR(255) NOT NULL,
    descr       VARCHAR(255) NULL,
    domain_name VARCHAR(255) NOT NULL,
    create_date DATETIME     NULL
);

CREATE TABLE IF NOT EXISTS CP_INSTANCE_PARAMS (
    id          BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
    parent_id   BIGINT        NOT NULL,
    param_name  VARCHAR(255)  NOT NULL,
    param_value VARCHAR(1024) NULL,
    KEY (parent_id)
);
