-- EMS database (cyberix_ems), MySQL/MariaDB dialect.
-- Load: mysql -h 127.0.0.1 -u root cyberix_ems < db/cyberix_ems.sql

-- bob (018_softwlc): domains with their profile ids, access points, profile field values
CREATE TABLE IF NOT EXISTS DOMAINS (
    id       BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    parentId BIGINT       NULL,
    name     VARCHAR(255) NOT NULL DEFAULT '',
    descr    VARCHAR(255) NULL,
    pathMD5  VARCHAR(32)  NULL,
    fullName VARCHAR(1024) NOT NULL
);

CREATE TABLE IF NOT EXISTS DOMAIN_PARAMS (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    domain_id   BIGINT       NOT NULL,
    param_name  VARCHAR(255) NOT NULL,
    param_value TEXT         NULL,
    KEY (domain_id)
);

-- domain is stored reversed: 'toor.bus' for the domain 'sub.root'
CREATE TABLE IF NOT EXISTS CYBERIX_OBJ_GEO (
    pid          BIGINT       NOT NULL PRIMARY KEY,
    name         VARCHAR(255) NULL,
    mac          VARCHAR(64)  NULL,
    ip           VARCHAR(64)  NULL,
    type         VARCHAR(32)  NULL,
    domain       VARCHAR(1024) NULL,
    house        VARCHAR(255) NULL,
    street       VARCHAR(255) NULL,
    zip          VARCHAR(32)  NULL,
    city         VARCHAR(255) NULL,
    region       VARCHAR(255) NULL,
    district     VARCHAR(255) NULL,
    office       VARCHAR(255) NULL,
    user24       INT          NULL,
    user50       INT          NULL,
    available    INT          NULL,
    uptime       BIGINT       NULL,
    fwVersion    VARCHAR(255) NULL,
    serialNumber VARCHAR(255) NULL
);

CREATE TABLE IF NOT EXISTS PROFILE_CLASSES (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    profile_id  BIGINT       NOT NULL,
    relation_id INT          NOT NULL,
    name        VARCHAR(255) NOT NULL
);

-- key_name is the reversed domain the value belongs to
CREATE TABLE IF NOT EXISTS PROFILE_VALUES (
    id       BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    key_name VARCHAR(1024) NOT NULL,
    class_id BIGINT       NOT NULL,
    value    TEXT         NULL
);

-- executor (019_softwlc): AP status report reads the access points' address and state
ALTER TABLE CYBERIX_OBJ_GEO ADD COLUMN IF NOT EXISTS subtype     VARCHAR(32)  NULL;
ALTER TABLE CYBERIX_OBJ_GEO ADD COLUMN IF NOT EXISTS country     VARCHAR(255) NULL;
ALTER TABLE CYBERIX_OBJ_GEO ADD COLUMN IF NOT EXISTS building    VARCHAR(255) NULL;
ALTER TABLE CYBERIX_OBJ_GEO ADD COLUMN IF NOT EXISTS floor       VARCHAR(255) NULL;
ALTER TABLE CYBERIX_OBJ_GEO ADD COLUMN IF NOT EXISTS status      INT          NULL;
ALTER TABLE CYBERIX_OBJ_GEO ADD COLUMN IF NOT EXISTS statusCause VARCHAR(1024) NULL;

-- pcrf (026_hazelcast): EMS object tree and properties (ESR domains, ADSL port policies) and the
-- GenericAP cells
CREATE TABLE IF NOT EXISTS CYBERIX_MAIN_TREE (
    id       BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    pid      BIGINT       NULL,
    ename    VARCHAR(255) NULL,
    etype    VARCHAR(64)  NULL,
    esubtype VARCHAR(64)  NULL
);

CREATE TABLE IF NOT EXISTS CYBERIX_OBJ_PROP (
    id       BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
    pid      BIGINT        NOT NULL,
    ename    VARCHAR(255)  NOT NULL,
    evalue   VARCHAR(1024) NULL,
    elabel   VARCHAR(255)  NULL,
    etype    VARCHAR(32)   NULL,
    evisible INT           NULL,
    KEY (pid)
);

CREATE TABLE IF NOT EXISTS CYBERIX_OBJ_CELL (
    id      BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
    domain  VARCHAR(1024) NOT NULL,
    cell    VARCHAR(255)  NOT NULL,
    nas_mac VARCHAR(64)   NULL,
    pid     BIGINT        NULL
);

-- nbi (012_nbi): settings (PARAMS), EMS users and roles, the EMS tree and access points,
-- initialization rules and their links to devices, change counters
CREATE TABLE IF NOT EXISTS PARAMS (
    id     BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
    param1 VARCHAR(255)  NULL,
    param2 VARCHAR(255)  NULL,
    value  VARCHAR(1024) NULL
);

CREATE TABLE IF NOT EXISTS ROLES_TABLE (
    id        BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    role_name VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS CYBERIX_USERS_TABLE (
    id      BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    uname   VARCHAR(255) NOT NULL UNIQUE,
    upolicy BIGINT       NULL
);

CREATE TABLE IF NOT EXISTS CHANGE_COUNTERS (
    table_name VARCHAR(64) NOT NULL PRIMARY KEY,
    counter    BIGINT      NOT NULL DEFAULT 0
);

ALTER TABLE CYBERIX_MAIN_TREE ADD COLUMN IF NOT EXISTS eversion VARCHAR(64) NULL;
ALTER TABLE CYBERIX_OBJ_PROP ADD COLUMN IF NOT EXISTS edescr VARCHAR(255) NULL;

ALTER TABLE CYBERIX_OBJ_GEO ADD COLUMN IF NOT EXISTS lat         DOUBLE        NULL;
ALTER TABLE CYBERIX_OBJ_GEO ADD COLUMN IF NOT EXISTS lon         DOUBLE        NULL;
ALTER TABLE CYBERIX_OBJ_GEO ADD COLUMN IF NOT EXISTS coordinates POINT         NULL;
ALTER TABLE CYBERIX_OBJ_GEO ADD COLUMN IF NOT EXISTS geoHash     VARCHAR(32)   NULL;
ALTER TABLE CYBERIX_OBJ_GEO ADD COLUMN IF NOT EXISTS startTime   DATETIME      NULL;
ALTER TABLE CYBERIX_OBJ_GEO ADD COLUMN IF NOT EXISTS vap24       INT           NULL;
ALTER TABLE CYBERIX_OBJ_GEO ADD COLUMN IF NOT EXISTS vap50       INT           NULL;
ALTER TABLE CYBERIX_OBJ_GEO ADD COLUMN IF NOT EXISTS maxUsers    INT           NULL;
ALTER TABLE CYBERIX_OBJ_GEO ADD COLUMN IF NOT EXISTS maxTraffic  DOUBLE        NULL;
ALTER TABLE CYBERIX_OBJ_GEO ADD COLUMN IF NOT EXISTS fullName    VARCHAR(1024) NULL;
ALTER TABLE CYBERIX_OBJ_GEO ADD COLUMN IF NOT EXISTS actNumber   VARCHAR(64)   NULL;
ALTER TABLE CYBERIX_OBJ_GEO ADD COLUMN IF NOT EXISTS regionId    VARCHAR(64)   NULL;
ALTER TABLE CYBERIX_OBJ_GEO ADD COLUMN IF NOT EXISTS inn         VARCHAR(32)   NULL;
ALTER TABLE CYBERIX_OBJ_GEO ADD COLUMN IF NOT EXISTS initTime    DATETIME      NULL;
ALTER TABLE CYBERIX_OBJ_GEO ADD COLUMN IF NOT EXISTS ott         INT           NULL;
ALTER TABLE CYBERIX_OBJ_GEO ADD COLUMN IF NOT EXISTS esrmode     INT           NULL;

CREATE TABLE IF NOT EXISTS INIT_RULES (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name        VARCHAR(64)  NOT NULL,
    descr       VARCHAR(255) NULL,
    domain_name VARCHAR(255) NOT NULL,
    dev_type    VARCHAR(64)  NOT NULL,
    UNIQUE KEY (name, domain_name, dev_type)
);

CREATE TABLE IF NOT EXISTS INIT_RULE_PARAMS (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    parent_id   BIGINT       NOT NULL,
    param_name  VARCHAR(255) NOT NULL,
    param_value VARCHAR(255) NULL,
    KEY (parent_id)
);

CREATE TABLE IF NOT EXISTS INIT_LINK (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    device_key  VARCHAR(64)  NOT NULL,
    rule_name   VARCHAR(64)  NOT NULL,
    rule_domain VARCHAR(255) NOT NULL,
    node_domain VARCHAR(255) NULL,
    device_name VARCHAR(255) NULL,
    KEY (device_key)
);

CREATE TABLE IF NOT EXISTS INIT_LINK_PARAMS (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    pid         BIGINT       NOT NULL,
    param_name  VARCHAR(255) NOT NULL,
    param_value VARCHAR(255) NULL,
    KEY (pid)
);

-- nbi (012_nbi): entity profiles, and the value pattern and description of their classes
CREATE TABLE IF NOT EXISTS PROFILES (
    id    BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name  VARCHAR(255) NOT NULL,
    descr VARCHAR(255) NULL
);
ALTER TABLE PROFILE_CLASSES ADD COLUMN IF NOT EXISTS value_regex VARCHAR(1024) NULL;
ALTER TABLE PROFILE_CLASSES ADD COLUMN IF NOT EXISTS descr       VARCHAR(255)  NULL;

-- nbi: the DOMAINS change counter (GetFullDomainsChanged, GetCurrentDomainCounter) exists
-- from the start and grows with every row inserted, updated or deleted. A removed domain takes its
-- parameters along, a removed initialization rule its links, a removed link its parameters
INSERT IGNORE INTO CHANGE_COUNTERS (table_name) VALUES ('DOMAINS');
CREATE TRIGGER IF NOT EXISTS DOMAINS_inserted AFTER INSERT ON DOMAINS FOR EACH ROW UPDATE CHANGE_COUNTERS SET counter = counter + 1 WHERE table_name = 'DOMAINS';
CREATE TRIGGER IF NOT EXISTS DOMAINS_updated AFTER UPDATE ON DOMAINS FOR EACH ROW UPDATE CHANGE_COUNTERS SET counter = counter + 1 WHERE table_name = 'DOMAINS';
CREATE TRIGGER IF NOT EXISTS DOMAINS_deleted AFTER DELETE ON DOMAINS FOR EACH ROW UPDATE CHANGE_COUNTERS SET counter = counter + 1 WHERE table_name = 'DOMAINS';
ALTER TABLE DOMAIN_PARAMS ADD CONSTRAINT DOMAIN_PARAMS_domain FOREIGN KEY IF NOT EXISTS (domain_id) REFERENCES DOMAINS (id) ON DELETE CASCADE;
ALTER TABLE INIT_LINK ADD CONSTRAINT INIT_LINK_rule FOREIGN KEY IF NOT EXISTS (rule_name, rule_domain) REFERENCES INIT_RULES (name, domain_name) ON DELETE CASCADE;
ALTER TABLE INIT_LINK_PARAMS ADD CONSTRAINT INIT_LINK_PARAMS_link FOREIGN KEY IF NOT EXISTS (pid) REFERENCES INIT_LINK (id) ON DELETE CASCADE;
