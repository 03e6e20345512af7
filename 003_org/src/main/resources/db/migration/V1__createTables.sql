CREATE TABLE role (
    id INT NOT NULL PRIMARY KEY,
    role VARCHAR(64) NOT NULL
);

CREATE TABLE `user` (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(255) NOT NULL,
    password VARCHAR(255) NOT NULL,
    role_id INT
);

CREATE TABLE user_role (
    user_id INT NOT NULL,
    role_id INT NOT NULL,
    PRIMARY KEY (user_id, role_id)
);

CREATE TABLE auth_token (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    token TEXT NOT NULL,
    created_at DATETIME NOT NULL
);
