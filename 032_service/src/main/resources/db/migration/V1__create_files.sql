-- Jerry's store of AP configuration files: metadata and the file itself.
CREATE TABLE IF NOT EXISTS files (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    filename    VARCHAR(255) NOT NULL,
    domain      VARCHAR(255) NOT NULL,
    name        VARCHAR(255) NOT NULL,
    dev_type    VARCHAR(255) NOT NULL,
    content     INT          NOT NULL,
    length      BIGINT       NOT NULL,
    md5         VARCHAR(32)  NOT NULL,
    file        LONGBLOB     NOT NULL,
    upload_date TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY files_filename (filename),
    KEY files_name_dev_type (name, dev_type)
);
