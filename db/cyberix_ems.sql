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
