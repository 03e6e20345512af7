-- RADIUS database (radius), MySQL/MariaDB dialect.
-- Load: mysql -h 127.0.0.1 -u root radius < db/radius.sql

-- executor (019_softwlc): all-sessions report; domain is the user's domain, acctapdomain the
-- access point's domain stored reversed
CREATE TABLE IF NOT EXISTS radacct (
    radacctid        BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    username         VARCHAR(64)  NOT NULL DEFAULT '',
    domain           VARCHAR(255) NULL,
    nasipaddress     VARCHAR(15)  NOT NULL DEFAULT '',
    acctstarttime    DATETIME     NULL,
    acctstoptime     DATETIME     NULL,
    acctsessiontime  INT UNSIGNED NULL,
    acctinputoctets  BIGINT       NULL,
    acctoutputoctets BIGINT       NULL,
    calledstationid  VARCHAR(50)  NOT NULL DEFAULT '',
    callingstationid VARCHAR(50)  NOT NULL DEFAULT '',
    framedipaddress  VARCHAR(15)  NOT NULL DEFAULT '',
    acctapdomain     VARCHAR(255) NULL,
    acctssid         VARCHAR(64)  NULL,
    ssidtype         INT          NULL,
    KEY acctstarttime (acctstarttime),
    KEY domain (domain)
);
