/*
 * Holds H2 DDL for the DEVICES and PROFILES tables and their indexes. Every statement uses IF NOT
 * EXISTS, so running it again on an existing schema changes nothing. PROFILES starts with only id,
 * pid and keyName. Further value columns are added one at a time by joining
 * ALTER_TABLE_PROFILE_VALUES, a column name and FIELD_TYPE_FOR_PROFILE_VALUES.
 */
package org.cyberix.softwlc.bob.constants;

/**
 * Класс для хранения SQL-запросов для создания таблиц БД.
 */

public class Migrations {

    /**
     * mac is VARCHAR_IGNORECASE, so comparisons such as mac = :mac in QueriesTemplates match
     * regardless of letter case. UNIQUE (pid) allows at most one row per pid.
     */
    public static final String CREATE_TABLE_DEVICES =
            "CREATE TABLE IF NOT EXISTS DEVICES\n" +
                    "(\n" +
                    "  id           BIGINT        AUTO_INCREMENT PRIMARY KEY,\n" +
                    "  pid          BIGINT        NOT NULL,\n" +
                    "  zip          VARCHAR(255)  NOT NULL DEFAULT '',\n" +
                    "  name         VARCHAR(255)  NOT NULL,\n" +
                    "  mac          VARCHAR_IGNORECASE(255)  NOT NULL,\n" +
                    "  fwVersion    VARCHAR(255)  NOT NULL,\n" +
                    "  domain       VARCHAR(255)  NOT NULL,\n" +
                    "  available    INT           NOT NULL,\n" +
                    "  uptime       BIGINT        NOT NULL,\n" +
                    "  wifiUsers    INT           NOT NULL,\n" +
                    "  office       VARCHAR(255)  NOT NULL DEFAULT '',\n" +
                    "  city         VARCHAR(255)  NOT NULL DEFAULT '',\n" +
                    "  house        VARCHAR(255)  NOT NULL DEFAULT '',\n" +
                    "  street       VARCHAR(255)  NOT NULL DEFAULT '',\n" +
                    "  region       VARCHAR(255)  NOT NULL DEFAULT '',\n" +
                    "  district     VARCHAR(255)  NOT NULL DEFAULT '',\n" +
                    "  ip           VARCHAR(255)  NOT NULL,\n" +
                    "  serialNumber VARCHAR(255)  NOT NULL,\n" +
                    "  updated      BIGINT        NOT NULL,\n" +
                    "  UNIQUE (pid)\n" +
                    ");";

    public static final String CREATE_TABLE_PROFILE_VALUES
            = "CREATE TABLE IF NOT EXISTS PROFILES" +
            "(id BIGINT AUTO_INCREMENT PRIMARY KEY, " +
            "pid BIGINT NOT NULL, " +
            "keyName VARCHAR(255) NOT NULL)";

    /**
     * A column name must be appended here, followed by FIELD_TYPE_FOR_PROFILE_VALUES. For example,
     * with ip the result is ALTER TABLE PROFILES ADD COLUMN IF NOT EXISTS ip VARCHAR(255) NOT
     * NULL. The trailing and leading spaces of the two parts supply the separators.
     */
    public static final String ALTER_TABLE_PROFILE_VALUES
            = "ALTER TABLE PROFILES ADD COLUMN IF NOT EXISTS ";

    public static final String FIELD_TYPE_FOR_PROFILE_VALUES
            = " VARCHAR(255) NOT NULL";

    /**
     * Indexes PROFILES.keyName and DEVICES.domain. IF NOT EXISTS keeps repeat runs from failing on
     * the fixed index names.
     */
    public static final String CREATE_INDEX_FOR_PROFILE_VALUES
            = "CREATE INDEX IF NOT EXISTS IDKNI1 ON PROFILES(KEYNAME);";

    public static final String CREATE_INDEX_FOR_DEVICES
            = "CREATE INDEX IF NOT EXISTS IDDNI1 ON DEVICES(DOMAIN);";

    private Migrations() {
        throw new IllegalStateException("Utility class");
    }

}
