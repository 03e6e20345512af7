CREATE TABLE messages (
    id              INT          NOT NULL AUTO_INCREMENT PRIMARY KEY,
    domain          VARCHAR(255) NOT NULL DEFAULT '',
    geo_domain      VARCHAR(255),
    time_sent       DATETIME(6)  NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
    time_updated    DATETIME(6)  NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
    phone           VARCHAR(16)  NOT NULL,
    parts_delivered INT,
    parts_sent      INT,
    status          TINYINT COMMENT '0 - failed; 1 - sent, 2 - delivered, 3 - confirmed',
    portal          VARCHAR(255),
    ssid            VARCHAR(255),
    message_id      VARCHAR(65),
    code            INT,
    text            VARCHAR(255),
    type            VARCHAR(255),
    description     VARCHAR(255),
    gateway_name    VARCHAR(30),
    INDEX domain_idx (domain),
    INDEX messages_by_mid_and_phone (message_id, phone),
    INDEX messages_by_time_sent_domain_status (time_sent, domain, status),
    INDEX ssid_type_idx (ssid, type),
    INDEX status_phone_idx (status, phone),
    INDEX type_idx (type)
);

CREATE TABLE incoming_events (
    id           INT          NOT NULL AUTO_INCREMENT PRIMARY KEY,
    phone        VARCHAR(16)  NOT NULL,
    event_type   VARCHAR(255) NOT NULL,
    time_updated DATETIME(6)  NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
    portal       VARCHAR(255),
    ssid         VARCHAR(255),
    domain       VARCHAR(255),
    geo_domain   VARCHAR(255),
    message      VARCHAR(255),
    INDEX incoming_events_by_domain (domain),
    INDEX incoming_events_by_time_updated (time_updated)
);

CREATE TABLE emails (
    id         INT          NOT NULL AUTO_INCREMENT PRIMARY KEY,
    address    VARCHAR(255) NOT NULL,
    subject    VARCHAR(255),
    created    DATETIME(6)  NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
    body       TEXT,
    domain     VARCHAR(255),
    geo_domain VARCHAR(255),
    portal     VARCHAR(255),
    ssid       VARCHAR(255),
    INDEX emails_by_created (created),
    INDEX emails_by_domain (domain)
);

CREATE TABLE files (
    id         INT          NOT NULL AUTO_INCREMENT PRIMARY KEY,
    file_name  VARCHAR(255) NOT NULL,
    mime_type  VARCHAR(255),
    size       BIGINT       NOT NULL,
    chunk_size INT          NOT NULL,
    created    DATETIME(6)  NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
    INDEX files_by_created (created)
);

-- A Base64 block of 255 KiB is about 340 KB of text, more than a BLOB holds.
CREATE TABLE file_chunks (
    resource_id  INT        NOT NULL,
    start_offset INT        NOT NULL,
    data         MEDIUMBLOB NOT NULL,
    PRIMARY KEY (resource_id, start_offset),
    CONSTRAINT file_chunks_files FOREIGN KEY (resource_id) REFERENCES files (id) ON DELETE CASCADE
);
