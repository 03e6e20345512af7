-- OTT database (ott), MySQL/MariaDB dialect.
-- Load: mysql -h 127.0.0.1 -u root ott < db/ott.sql

-- pcrf (026_hazelcast): IPsec XAUTH logins
CREATE TABLE IF NOT EXISTS xauth (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ipsec_login VARCHAR(255) NOT NULL UNIQUE,
    ipsec_pass  VARCHAR(255) NOT NULL
);

-- nbi (012_nbi): OTT links of access points (by MAC) to ESRs
ALTER TABLE xauth ADD COLUMN IF NOT EXISTS mac         VARCHAR(32)  NULL;
ALTER TABLE xauth ADD COLUMN IF NOT EXISTS esr_ip      VARCHAR(64)  NULL;
ALTER TABLE xauth ADD COLUMN IF NOT EXISTS ap_domain   VARCHAR(255) NULL;
ALTER TABLE xauth ADD COLUMN IF NOT EXISTS `key`       VARCHAR(255) NULL;
ALTER TABLE xauth ADD COLUMN IF NOT EXISTS strict      VARCHAR(16)  NULL;
ALTER TABLE xauth ADD COLUMN IF NOT EXISTS create_date TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP;
