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

-- pcrf (026_hazelcast): NAS secrets, user and group attributes, services, scripts, tariffs;
-- domain columns hold the reversed domain ('toor.bus' for 'sub.root'), as REVERSE(?) reads them
CREATE TABLE IF NOT EXISTS nas (
    id      BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    nasname VARCHAR(128) NOT NULL UNIQUE,
    secret  VARCHAR(60)  NOT NULL,
    type    VARCHAR(30)  NULL,
    use_vrf TINYINT(1)   NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS radcheck (
    id        BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    username  VARCHAR(64)  NOT NULL,
    domain    VARCHAR(255) NOT NULL DEFAULT '',
    attribute VARCHAR(64)  NOT NULL,
    op        CHAR(2)      NOT NULL DEFAULT '==',
    value     VARCHAR(253) NOT NULL DEFAULT '',
    UNIQUE KEY (username, domain, attribute)
);

CREATE TABLE IF NOT EXISTS radreply (
    id        BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    username  VARCHAR(64)  NOT NULL,
    domain    VARCHAR(255) NOT NULL DEFAULT '',
    attribute VARCHAR(64)  NOT NULL,
    op        CHAR(2)      NOT NULL DEFAULT '=',
    value     VARCHAR(253) NOT NULL DEFAULT '',
    UNIQUE KEY (username, domain, attribute)
);

CREATE TABLE IF NOT EXISTS radusergroup (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    username    VARCHAR(64)  NOT NULL,
    userdomain  VARCHAR(255) NOT NULL DEFAULT '',
    groupname   VARCHAR(64)  NOT NULL,
    groupdomain VARCHAR(255) NOT NULL DEFAULT '',
    priority    INT          NOT NULL DEFAULT 1,
    KEY (username, userdomain)
);

CREATE TABLE IF NOT EXISTS radgroupreply (
    id        BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    groupname VARCHAR(64)  NOT NULL,
    domain    VARCHAR(255) NOT NULL DEFAULT '',
    attribute VARCHAR(64)  NOT NULL,
    op        CHAR(2)      NOT NULL DEFAULT '=',
    value     VARCHAR(253) NOT NULL DEFAULT '',
    KEY (groupname, domain)
);

CREATE TABLE IF NOT EXISTS radstat (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    username    VARCHAR(64)  NOT NULL,
    userdomain  VARCHAR(255) NOT NULL DEFAULT '',
    deactivated TINYINT(1)   NOT NULL DEFAULT 0,
    KEY (username, userdomain)
);

-- service profiles: username is the service name, domain its reversed domain
CREATE TABLE IF NOT EXISTS service (
    id        BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    username  VARCHAR(64)  NOT NULL,
    domain    VARCHAR(255) NOT NULL DEFAULT '',
    attribute VARCHAR(64)  NOT NULL,
    op        CHAR(2)      NOT NULL DEFAULT '=',
    value     VARCHAR(253) NOT NULL DEFAULT '',
    KEY (username, domain)
);

CREATE TABLE IF NOT EXISTS PCRF_SCRIPTS (
    id         BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title      VARCHAR(255) NOT NULL,
    domain     VARCHAR(255) NOT NULL,
    service    VARCHAR(255) NOT NULL,
    exec_order INT          NOT NULL DEFAULT 0,
    KEY (title, domain)
);

CREATE TABLE IF NOT EXISTS TARIFF (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    tariff_code VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS TARIFF_PARAMS (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    parent_id   BIGINT       NOT NULL,
    param_name  VARCHAR(255) NOT NULL,
    param_value VARCHAR(255) NULL,
    KEY (parent_id)
);

-- nbi (012_nbi): RADIUS users (radcheck/radreply/radcommon, radstat), tariff groups
-- (radgroup*), NAS and their parameters, accounting, tariffs, change counters; domains reversed
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS acctsessionid        VARCHAR(64)  NOT NULL DEFAULT '';
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS acctuniqueid         VARCHAR(32)  NOT NULL DEFAULT '';
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS groupname            VARCHAR(64)  NOT NULL DEFAULT '';
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS realm                VARCHAR(64)  NULL DEFAULT '';
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS nasportid            VARCHAR(32)  NULL;
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS nasporttype          VARCHAR(32)  NULL;
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS acctauthentic        VARCHAR(32)  NULL;
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS connectinfo_start    VARCHAR(50)  NULL;
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS connectinfo_stop     VARCHAR(50)  NULL;
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS acctterminatecause   VARCHAR(32)  NOT NULL DEFAULT '';
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS servicetype          VARCHAR(32)  NULL;
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS framedprotocol       VARCHAR(32)  NULL;
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS acctstartdelay       INT          NULL;
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS acctstopdelay        INT          NULL;
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS xascendsessionsvrkey VARCHAR(10)  NULL;
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS acctapid             VARCHAR(64)  NULL;
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS inputbytesdrop       BIGINT       NULL;
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS inputpacketsdrop     BIGINT       NULL;
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS outputbytesdrop      BIGINT       NULL;
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS outputpacketsdrop    BIGINT       NULL;
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS outputpacketlost     BIGINT       NULL;

ALTER TABLE nas ADD COLUMN IF NOT EXISTS shortname   VARCHAR(32)  NULL;
ALTER TABLE nas ADD COLUMN IF NOT EXISTS description VARCHAR(200) NULL;
ALTER TABLE nas ADD COLUMN IF NOT EXISTS domain      VARCHAR(255) NULL;

CREATE TABLE IF NOT EXISTS nas_props (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    pid         BIGINT       NOT NULL,
    param_name  VARCHAR(255) NOT NULL,
    param_value VARCHAR(255) NULL,
    KEY (pid)
);

CREATE TABLE IF NOT EXISTS radcommon (
    id        BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    username  VARCHAR(64)  NOT NULL,
    domain    VARCHAR(255) NOT NULL DEFAULT '',
    attribute VARCHAR(64)  NOT NULL,
    op        CHAR(2)      NOT NULL DEFAULT '=',
    value     VARCHAR(253) NOT NULL DEFAULT '',
    UNIQUE KEY (username, domain, attribute)
);

CREATE TABLE IF NOT EXISTS radgroupcheck (
    id        BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    groupname VARCHAR(64)  NOT NULL,
    domain    VARCHAR(255) NOT NULL DEFAULT '',
    attribute VARCHAR(64)  NOT NULL,
    op        CHAR(2)      NOT NULL DEFAULT '==',
    value     VARCHAR(253) NOT NULL DEFAULT '',
    KEY (groupname, domain)
);

CREATE TABLE IF NOT EXISTS radgroupcommon (
    id        BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    groupname VARCHAR(64)  NOT NULL,
    domain    VARCHAR(255) NOT NULL DEFAULT '',
    attribute VARCHAR(64)  NOT NULL,
    op        CHAR(2)      NOT NULL DEFAULT '=',
    value     VARCHAR(253) NOT NULL DEFAULT '',
    KEY (groupname, domain)
);

ALTER TABLE radstat ADD COLUMN IF NOT EXISTS create_date        DATETIME     NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS user_update_date   DATETIME     NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS mac                VARCHAR(64)  NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS dev_type           INT          NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS dev_os             VARCHAR(64)  NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS dev_browser        VARCHAR(64)  NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS dev_vendor         VARCHAR(64)  NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS portal_lang        VARCHAR(16)  NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS ssid               VARCHAR(64)  NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS family             VARCHAR(255) NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS name               VARCHAR(255) NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS devision           VARCHAR(255) NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS positio            VARCHAR(255) NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS email              VARCHAR(255) NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS phone              VARCHAR(64)  NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS category           VARCHAR(32)  NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS deactivation_until DATETIME     NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS tariff_name        VARCHAR(255) NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS apdomain           VARCHAR(255) NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS auth_type          INT          NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS security           INT          NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS validity_period    INT          NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS ssidtype           INT          NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS nasipaddress       VARCHAR(15)  NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS legal_id           VARCHAR(64)  NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS operator_name      VARCHAR(255) NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS operator_family    VARCHAR(255) NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS operator_phone     VARCHAR(64)  NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS advertising        TINYINT(1)   NOT NULL DEFAULT 0;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS hotspotinactive    TINYINT(1)   NOT NULL DEFAULT 0;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS organization       VARCHAR(255) NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS country            VARCHAR(64)  NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS state              VARCHAR(255) NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS location           VARCHAR(255) NULL;
ALTER TABLE radstat ADD COLUMN IF NOT EXISTS valid_until        DATETIME     NULL;

ALTER TABLE TARIFF ADD COLUMN IF NOT EXISTS tariff_name  VARCHAR(255) NULL;
ALTER TABLE TARIFF ADD COLUMN IF NOT EXISTS tariff_descr VARCHAR(255) NULL;
ALTER TABLE TARIFF ADD COLUMN IF NOT EXISTS domain_name  VARCHAR(255) NULL;
ALTER TABLE TARIFF ADD COLUMN IF NOT EXISTS create_date  DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP;

ALTER TABLE TARIFF_PARAMS ADD COLUMN IF NOT EXISTS param_type VARCHAR(32) NULL;
ALTER TABLE TARIFF_PARAMS ADD COLUMN IF NOT EXISTS param_op   CHAR(2)     NULL;

-- one row per watched table; the counter grows with every change of that table
CREATE TABLE IF NOT EXISTS CHANGE_COUNTERS (
    table_name VARCHAR(64) NOT NULL PRIMARY KEY,
    counter    BIGINT      NOT NULL DEFAULT 0
);

-- pcrf: radacct columns written by the PCRF's accounting store (AcctDbStoreVerticle)
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS acctupdatetime  DATETIME     NULL;
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS acctinterval    INT UNSIGNED NULL;
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS acctl2interface VARCHAR(64)  NULL;
ALTER TABLE radacct ADD COLUMN IF NOT EXISTS security        INT          NULL;

-- nbi: the change counters read by the NBI's cached lists (RetrieveTariffListCached,
-- RetrieveBRASServiceListCached, GetPCRFScriptsListCached) exist from the start and grow with every
-- row inserted, updated or deleted in their table. A NAS takes its parameters along when removed
INSERT IGNORE INTO CHANGE_COUNTERS (table_name) VALUES ('TARIFF'), ('SERVICE'), ('PCRF_SCRIPTS');
CREATE TRIGGER IF NOT EXISTS TARIFF_inserted AFTER INSERT ON TARIFF FOR EACH ROW UPDATE CHANGE_COUNTERS SET counter = counter + 1 WHERE table_name = 'TARIFF';
CREATE TRIGGER IF NOT EXISTS TARIFF_updated AFTER UPDATE ON TARIFF FOR EACH ROW UPDATE CHANGE_COUNTERS SET counter = counter + 1 WHERE table_name = 'TARIFF';
CREATE TRIGGER IF NOT EXISTS TARIFF_deleted AFTER DELETE ON TARIFF FOR EACH ROW UPDATE CHANGE_COUNTERS SET counter = counter + 1 WHERE table_name = 'TARIFF';
CREATE TRIGGER IF NOT EXISTS service_inserted AFTER INSERT ON service FOR EACH ROW UPDATE CHANGE_COUNTERS SET counter = counter + 1 WHERE table_name = 'SERVICE';
CREATE TRIGGER IF NOT EXISTS service_updated AFTER UPDATE ON service FOR EACH ROW UPDATE CHANGE_COUNTERS SET counter = counter + 1 WHERE table_name = 'SERVICE';
CREATE TRIGGER IF NOT EXISTS service_deleted AFTER DELETE ON service FOR EACH ROW UPDATE CHANGE_COUNTERS SET counter = counter + 1 WHERE table_name = 'SERVICE';
CREATE TRIGGER IF NOT EXISTS PCRF_SCRIPTS_inserted AFTER INSERT ON PCRF_SCRIPTS FOR EACH ROW UPDATE CHANGE_COUNTERS SET counter = counter + 1 WHERE table_name = 'PCRF_SCRIPTS';
CREATE TRIGGER IF NOT EXISTS PCRF_SCRIPTS_updated AFTER UPDATE ON PCRF_SCRIPTS FOR EACH ROW UPDATE CHANGE_COUNTERS SET counter = counter + 1 WHERE table_name = 'PCRF_SCRIPTS';
CREATE TRIGGER IF NOT EXISTS PCRF_SCRIPTS_deleted AFTER DELETE ON PCRF_SCRIPTS FOR EACH ROW UPDATE CHANGE_COUNTERS SET counter = counter + 1 WHERE table_name = 'PCRF_SCRIPTS';
ALTER TABLE nas_props ADD CONSTRAINT nas_props_nas FOREIGN KEY IF NOT EXISTS (pid) REFERENCES nas (id) ON DELETE CASCADE;
