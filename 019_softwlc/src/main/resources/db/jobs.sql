-- Jobs DB of the executor (history of scheduled jobs and the report files), MySQL/MariaDB.
-- Load: mysql -h 127.0.0.1 -u root -e 'CREATE DATABASE IF NOT EXISTS jobs' && mysql -h 127.0.0.1 -u root jobs < 019_softwlc/src/main/resources/db/jobs.sql

CREATE TABLE IF NOT EXISTS job_batch (
    id           INT          NOT NULL AUTO_INCREMENT PRIMARY KEY,
    scheduler_id VARCHAR(36)  NOT NULL UNIQUE,
    name         VARCHAR(32)  NOT NULL,
    KEY scheduler_id_index (scheduler_id)
);

CREATE TABLE IF NOT EXISTS job_param (
    id         INT          NOT NULL AUTO_INCREMENT PRIMARY KEY,
    job_id     VARCHAR(36)  NOT NULL,
    param_name VARCHAR(128) NOT NULL,
    CONSTRAINT job_id_fk FOREIGN KEY (job_id) REFERENCES job_batch (scheduler_id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS param_value (
    id          INT          NOT NULL AUTO_INCREMENT PRIMARY KEY,
    param_id    INT          NOT NULL,
    type        VARCHAR(128) NOT NULL,
    param_value VARCHAR(255) NOT NULL,
    CONSTRAINT param_id_fk FOREIGN KEY (param_id) REFERENCES job_param (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS event (
    id             INT           NOT NULL AUTO_INCREMENT PRIMARY KEY,
    batch_id       VARCHAR(36)   NOT NULL,
    job_id         VARCHAR(36)   NOT NULL,
    status         VARCHAR(24)   NOT NULL,
    execution_date TIMESTAMP(6)  NULL,
    failure_reason VARCHAR(2048) NULL,
    CONSTRAINT event_batch_id_fk FOREIGN KEY (batch_id) REFERENCES job_batch (scheduler_id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS event_result (
    id                  INT           NOT NULL AUTO_INCREMENT PRIMARY KEY,
    event_id            INT           NOT NULL,
    output              VARCHAR(24)   NOT NULL,
    attachment_filename VARCHAR(256)  NOT NULL,
    mime_type           VARCHAR(64)   NOT NULL,
    subject             VARCHAR(128)  NOT NULL,
    body                VARCHAR(2048) NOT NULL,
    CONSTRAINT event_id_fk FOREIGN KEY (event_id) REFERENCES event (id) ON DELETE CASCADE
);

-- Report files, stored in chunks of 261120 bytes
CREATE TABLE IF NOT EXISTS attachment (
    id            INT          NOT NULL AUTO_INCREMENT PRIMARY KEY,
    filename      VARCHAR(256) NOT NULL,
    data          LONGBLOB     NULL,
    chunk_number  INT          NOT NULL,
    creation_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
    KEY attachment_filename_index (filename)
);
