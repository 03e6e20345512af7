-- Auth service database (cyberix_auth_service), MySQL/MariaDB dialect: the operators of the
-- system as RADIUS users; roles are groups.
-- Load: mysql -h 127.0.0.1 -u root cyberix_auth_service < db/cyberix_auth_service.sql

-- nbi (012_nbi): operators (password in radcheck, domains and flags in radreply), their roles
-- (radusergroup) with the role attributes (radgroup*), and the NAS of the auth service
CREATE TABLE IF NOT EXISTS radcheck (
    id        BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    username  VARCHAR(64)  NOT NULL,
    attribute VARCHAR(64)  NOT NULL,
    op        CHAR(2)      NOT NULL DEFAULT '==',
    value     VARCHAR(253) NOT NULL DEFAULT '',
    KEY (username)
);

CREATE TABLE IF NOT EXISTS radreply (
    id        BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    username  VARCHAR(64)  NOT NULL,
    attribute VARCHAR(64)  NOT NULL,
    op        CHAR(2)      NOT NULL DEFAULT '=',
    value     VARCHAR(253) NOT NULL DEFAULT '',
    KEY (username)
);

CREATE TABLE IF NOT EXISTS radcommon (
    id        BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    username  VARCHAR(64)  NOT NULL,
    attribute VARCHAR(64)  NOT NULL,
    op        CHAR(2)      NOT NULL DEFAULT '=',
    value     VARCHAR(253) NOT NULL DEFAULT '',
    KEY (username)
);

CREATE TABLE IF NOT EXISTS radgroupcheck (
    id        BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    groupname VARCHAR(64)  NOT NULL,
    attribute VARCHAR(64)  NOT NULL,
    op        CHAR(2)      NOT NULL DEFAULT '==',
    value     VARCHAR(253) NOT NULL DEFAULT '',
    KEY (groupname)
);

CREATE TABLE IF NOT EXISTS radgroupreply (
    id        BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    groupname VARCHAR(64)  NOT NULL,
    attribute VARCHAR(64)  NOT NULL,
    op        CHAR(2)      NOT NULL DEFAULT '=',
    value     VARCHAR(253) NOT NULL DEFAULT '',
    KEY (groupname)
);

CREATE TABLE IF NOT EXISTS radgroupcommon (
    id        BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    groupname VARCHAR(64)  NOT NULL,
    attribute VARCHAR(64)  NOT NULL,
    op        CHAR(2)      NOT NULL DEFAULT '=',
    value     VARCHAR(253) NOT NULL DEFAULT '',
    KEY (groupname)
);

CREATE TABLE IF NOT EXISTS radusergroup (
    id        BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    username  VARCHAR(64) NOT NULL,
    groupname VARCHAR(64) NOT NULL,
    priority  INT         NOT NULL DEFAULT 1,
    KEY (username)
);

CREATE TABLE IF NOT EXISTS nas (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    nasname     VARCHAR(128) NOT NULL UNIQUE,
    shortname   VARCHAR(32)  NULL,
    type        VARCHAR(30)  NULL,
    secret      VARCHAR(60)  NOT NULL,
    description VARCHAR(200) NULL
);
