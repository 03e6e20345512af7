-- Bruce scheduler: schedule templates, their parameters and the parameters' values
CREATE TABLE IF NOT EXISTS scheduler (
    id                BIGINT AUTO_INCREMENT PRIMARY KEY,
    scheduler_id      VARCHAR(36)  NOT NULL UNIQUE,
    job_type          VARCHAR(32)  NOT NULL,
    name              VARCHAR(255) NOT NULL,
    cron              VARCHAR(128) NOT NULL,
    execute_once      BOOLEAN      NOT NULL DEFAULT FALSE,
    domain            VARCHAR(255) NOT NULL,
    creation_time     DATETIME(6),
    last_startup_time DATETIME(6)
);

CREATE TABLE IF NOT EXISTS params (
    id     BIGINT AUTO_INCREMENT PRIMARY KEY,
    name   VARCHAR(128) NOT NULL,
    job_id BIGINT       NOT NULL,
    CONSTRAINT params_job_fk FOREIGN KEY (job_id) REFERENCES scheduler (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS param_values (
    id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    type        VARCHAR(128),
    param_value VARCHAR(255),
    param_id    BIGINT NOT NULL,
    CONSTRAINT param_values_param_fk FOREIGN KEY (param_id) REFERENCES params (id) ON DELETE CASCADE
);
