/*
 * Adds a SUPERUSER role and a superuser account from fixed constants, as a Flyway Java migration.
 * The database generates the role id, so migrate inserts the role and reads its id back. It then
 * inserts the user with that role_id, reads the user's id back, and links the two in user_role.
 * Each step depends on the id fetched by the step before it.
 */
package db.migration;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.zip.CRC32;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

public class V5__addNewUser extends BaseJavaMigration {

    /**
     * Strength 4 gives 2^4 = 16 bcrypt rounds, and each hash carries its own random salt.
     */
    private static final BCryptPasswordEncoder ENCODER = new BCryptPasswordEncoder(4);

    private static final String INSERT_ROLE_SQL = "INSERT INTO role (role) VALUES (?)";
    private static final String SELECT_ROLE_ID = "SELECT id FROM role WHERE role = ? ORDER BY id";
    private static final String INSERT_USER_SQL = "INSERT INTO user (username, password, role_id) VALUES (?, ?, ?)";
    private static final String SELECT_USER_ID = "SELECT id FROM user WHERE username = ? ORDER BY id";
    private static final String INSERT_RELATION_SQL = "INSERT INTO user_role (user_id, role_id) VALUES (?, ?)";
    private static final String ROLE = "SUPERUSER";
    private static final String USERNAME = "superuser";
    private static final String PASSWORD = "password";

    @Override
    public void migrate(Context context) throws Exception {
        try (PreparedStatement statement = context.getConnection().prepareStatement(INSERT_ROLE_SQL)) {
            statement.setString(1, ROLE);
            statement.execute();
        }

        // Stays 0 if the select finds no row. With duplicate SUPERUSER roles, the ascending order
        // and the loop leave the highest id.
        int roleId = 0;
        try (PreparedStatement selectStatement = context.getConnection().prepareStatement(SELECT_ROLE_ID)) {
            selectStatement.setString(1, ROLE);
            try (ResultSet rows = selectStatement.executeQuery()) {
                while (rows.next()) {
                    roleId = rows.getInt(1);
                }
            }
        }

        try (PreparedStatement statement = context.getConnection().prepareStatement(INSERT_USER_SQL)) {
            statement.setString(1, USERNAME);
            statement.setString(2, ENCODER.encode(PASSWORD));
            statement.setInt(3, roleId);
            statement.execute();
        }

        try (PreparedStatement statement = context.getConnection().prepareStatement(INSERT_RELATION_SQL)) {
            // Works the same way as roleId: 0 when nothing matches, otherwise the highest id for
            // the username.
            int userId = 0;
            try (PreparedStatement selectStatement = context.getConnection().prepareStatement(SELECT_USER_ID)) {
                selectStatement.setString(1, USERNAME);
                try (ResultSet rows = selectStatement.executeQuery()) {
                    while (rows.next()) {
                        userId = rows.getInt(1);
                    }
                }
            }
            statement.setInt(1, userId);
            statement.setInt(2, roleId);
            statement.execute();
        }
    }

    /**
     * Covers all five SQL strings in a fixed order. Flyway compares the result on later runs, so
     * editing any of them changes it. The int cast wraps CRC32 values above 2^31-1 to negatives.
     */
    public Integer getChecksum() {
        CRC32 crc32 = new CRC32();
        crc32.update(INSERT_RELATION_SQL.getBytes(StandardCharsets.UTF_8));
        crc32.update(SELECT_ROLE_ID.getBytes(StandardCharsets.UTF_8));
        crc32.update(INSERT_ROLE_SQL.getBytes(StandardCharsets.UTF_8));
        crc32.update(INSERT_USER_SQL.getBytes(StandardCharsets.UTF_8));
        crc32.update(SELECT_USER_ID.getBytes(StandardCharsets.UTF_8));
        return (int) crc32.getValue();
    }
}
