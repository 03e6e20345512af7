-- V5 inserts roles without an id.
ALTER TABLE role MODIFY id INT NOT NULL AUTO_INCREMENT;
