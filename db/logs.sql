-- Logs database (logs), MySQL/MariaDB dialect.
-- Load: mysql -h 127.0.0.1 -u root logs < db/logs.sql

-- nbi (012_nbi): audit records of the operations (mode and function by number and by name)
CREATE TABLE IF NOT EXISTS LOGS (
    ID           BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
    LOGIN        VARCHAR(255)  NULL,
    CREATE_DATE  DATETIME      NOT NULL,
    MODE         INT           NOT NULL,
    `FUNCTION`   INT           NOT NULL,
    NAME         VARCHAR(255)  NULL,
    NODE_PATH    VARCHAR(1024) NULL,
    FULL_TYPE    VARCHAR(255)  NULL,
    SUB_NAME     VARCHAR(255)  NULL,
    ONT_SERIAL   VARCHAR(255)  NULL,
    PARAM_NAME   VARCHAR(255)  NULL,
    OLD_VALUE    TEXT          NULL,
    NEW_VALUE    TEXT          NULL,
    USER_HOST    VARCHAR(64)   NULL,
    INFO         TEXT          NULL,
    RESULT_FLAG  VARCHAR(32)   NULL,
    RESULT_TEXT  TEXT          NULL,
    MODE_STR     VARCHAR(32)   NULL,
    FUNCTION_STR VARCHAR(32)   NULL,
    SUB_DOMAIN   VARCHAR(255)  NULL,
    KEY (CREATE_DATE)
);
