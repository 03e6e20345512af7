-- Portal database (MariaDB/MySQL). Load it into an empty database, then apply the migrations
-- (MigrationRunner).

CREATE TABLE IF NOT EXISTS portals (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(32) NOT NULL UNIQUE,
  -- full name of the portal's domain; empty for the root scope
  scope VARCHAR(255) NOT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS modules (
  name VARCHAR(64) NOT NULL PRIMARY KEY
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- default property values of a module, JSON text
CREATE TABLE IF NOT EXISTS module_properties (
  module VARCHAR(64) NOT NULL,
  name VARCHAR(64) NOT NULL,
  value TEXT NOT NULL,
  PRIMARY KEY (module, name),
  FOREIGN KEY (module) REFERENCES modules (name) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- a portal's own property values, JSON text
CREATE TABLE IF NOT EXISTS portal_properties (
  portal_id INT NOT NULL,
  module VARCHAR(64) NOT NULL,
  name VARCHAR(64) NOT NULL,
  value TEXT NOT NULL,
  PRIMARY KEY (portal_id, module, name),
  FOREIGN KEY (portal_id) REFERENCES portals (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tariff_links (
  portal_id INT NOT NULL,
  position INT NOT NULL,
  code VARCHAR(64) NOT NULL,
  display_name VARCHAR(255) NOT NULL,
  PRIMARY KEY (portal_id, position),
  KEY (code),
  FOREIGN KEY (portal_id) REFERENCES portals (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- patches applied by MigrationRunner
CREATE TABLE IF NOT EXISTS migrations (
  major INT NOT NULL,
  minor INT NOT NULL,
  patch INT NOT NULL,
  description VARCHAR(255) NOT NULL,
  applied TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (major, minor, patch)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
