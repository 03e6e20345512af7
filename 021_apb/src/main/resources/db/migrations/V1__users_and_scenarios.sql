-- Stations kept by the users map store (UsersLoader) and read by the index loaders and CleanUsersTableJob.
-- user_hash is MD5 of "mac|username|mobility_domain|ssid|radius_domain" with mac and username lowercased.
CREATE TABLE IF NOT EXISTS users (
    id                    BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    user_hash             BINARY(16)   NOT NULL,
    mac                   VARCHAR(64)  NOT NULL,
    username              VARCHAR(128) NOT NULL,
    ssid                  VARCHAR(128) NOT NULL,
    radius_domain         VARCHAR(128) NOT NULL,
    mobility_domain       VARCHAR(128) NOT NULL,
    current_scenario_id   INT          NOT NULL DEFAULT 0,
    traffic_limit_counter BIGINT       NOT NULL DEFAULT 0,
    time_limit_counter    INT          NOT NULL DEFAULT 0,
    session_time_counter  INT          NOT NULL DEFAULT 0,
    sim_use               INT          NOT NULL DEFAULT 0,
    away                  BOOLEAN      NOT NULL DEFAULT FALSE,
    create_date           TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP,
    last_updated          TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    UNIQUE KEY uk_users_hash (user_hash),
    KEY idx_users_account (username, ssid, radius_domain),
    KEY idx_users_mobility (mobility_domain, ssid, radius_domain),
    KEY idx_users_last_updated (last_updated)
);

CREATE TABLE IF NOT EXISTS scenarios (
    id              BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    pid             BIGINT       NOT NULL,
    scenario_number INT          NOT NULL,
    external_url    TEXT,
    start_session   BOOLEAN      NOT NULL DEFAULT FALSE,
    permitted_ip    TEXT,
    away_timeout    INT,
    session_timeout INT,
    time_limit      INT,
    traffic_limit   BIGINT,
    band_max_up     INT,
    band_max_down   INT,
    policy_up       VARCHAR(255),
    policy_down     VARCHAR(255),
    UNIQUE KEY uk_scenarios_user_number (pid, scenario_number),
    CONSTRAINT fk_scenarios_user FOREIGN KEY (pid) REFERENCES users (id) ON DELETE CASCADE
);
