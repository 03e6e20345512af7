/*
 * Seeds the database with one administrative role and one user as a Flyway Java migration. The
 * constructor reads the username and password from the config file on disk when it exists, else
 * from default.conf on the classpath, and keeps the built-in field values for any key that is
 * missing or empty. migrate inserts the role, then the user, then a user_role row linking them;
 * the link comes last because it needs the user's generated id.
 */
package db.migration;

import com.google.common.base.Strings;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.zip.CRC32;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

public class V2__generateInitialData extends BaseJavaMigration {
    private final Logger logger = LogManager.getLogger(V2__generateInitialData.class);

    public V2__generateInitialData() {

        File applicationResource = new File("/etc/cyberix-doors/application.conf");
        // The file on disk takes precedence. The classpath default is used only when that file is
        // absent, and the default may be absent too, which the next check reports.
        Resource resource = applicationResource.exists() ?
                new FileSystemResource(applicationResource) : new ClassPathResource("default.conf");

        if (!resource.exists()) {
            logger.error("Resource application.properties not found");
        } else {
            File propPath = null;
            try {
                // getFile throws when the resource cannot be resolved to a file on disk, such as a
                // classpath entry packed in a jar. propPath then stays null and the built-in
                // credentials are kept.
                propPath = resource.getFile();
            } catch (IOException e) {
                logger.error("Cant take properties path. {}" + e.getMessage());
            }

            if (propPath != null) {
                    Config config = ConfigFactory.parseFile(propPath);
                    // hasPath is checked first because getString throws on a missing key. A
                    // missing value and an empty value both fall back to the default.
                    String value = config.hasPath("auth.username") ? config.getString("auth.username") : null;
                    if (!Strings.isNullOrEmpty(value)) {
                        username = value;
                    } else {
                        logger.warn("Not found auth.username in application.conf. Using default username");
                    }
                    value = config.hasPath("auth.password") ? config.getString("auth.password") : null;
                    if (!Strings.isNullOrEmpty(value)) {
                        password = value;
                    } else {
                        logger.warn("Not found auth.password in application.conf. Using default password");
                    }
            }
        }
    }

    /**
     * Strength 4 means 2^4 = 16 bcrypt rounds. Each encode call uses a random salt, so the stored
     * hash differs on every run.
     */
    private static final BCryptPasswordEncoder ENCODER = new BCryptPasswordEncoder(4);

    private static final String INSERT_ROLE_SQL = "INSERT INTO role (id, role) VALUES (1, 'ADMIN')";
    private static final String INSERT_USER_SQL = "INSERT INTO user (username, password, role_id) VALUES (?, ?, 1)";
    private static final String SELECT_USER_ID = "SELECT id FROM user WHERE username = ? ORDER BY id";
    private static final String INSERT_RELATION_SQL = "INSERT INTO user_role (user_id, role_id) VALUES (?, 1)";

    /**
     * These initializers run before the constructor body even though they are written after it, so
     * values read from config overwrite them.
     */
    private String username = "user";
    private String password = "password";

    @Override
    public void migrate(Context context) throws Exception {
        try (Statement statement = context.getConnection().createStatement()) {
            // The id is fixed at 1 because INSERT_USER_SQL and INSERT_RELATION_SQL hard-code
            // role_id 1.
            statement.execute(INSERT_ROLE_SQL);
        }
        try (PreparedStatement statement = context.getConnection().prepareStatement(INSERT_USER_SQL)) {
            statement.setString(1, username);
            statement.setString(2, ENCODER.encode(password));
            statement.execute();
        }

        try (PreparedStatement statement = context.getConnection().prepareStatement(INSERT_RELATION_SQL)) {
            // Stays 0 if no row matches. If several users share the name, ORDER BY id and the loop
            // leave the highest id.
            int id = 0;
            try (PreparedStatement selectStatement = context.getConnection().prepareStatement(SELECT_USER_ID)) {
                selectStatement.setString(1, username);
                try (ResultSet rows = selectStatement.executeQuery()) {
                    while (rows.next()) {
                        id = rows.getInt(1);
                    }
                }
            }
            statement.setInt(1, id);
            statement.execute();
        }
    }

    /**
     * Flyway stores this value and compares it on later runs, so editing any of the four SQL
     * strings, or the order they are fed in, changes it. The int cast wraps CRC32 values above
     * 2^31-1 to negatives; for example, 0xFFFFFFFF becomes -1.
     */
    public Integer getChecksum() {
        CRC32 crc32 = new CRC32();
        crc32.update(INSERT_RELATION_SQL.getBytes(StandardCharsets.UTF_8));
        crc32.update(INSERT_ROLE_SQL.getBytes(StandardCharsets.UTF_8));
        crc32.update(INSERT_USER_SQL.getBytes(StandardCharsets.UTF_8));
        crc32.update(SELECT_USER_ID.getBytes(StandardCharsets.UTF_8));
        return (int) crc32.getValue();
    }

}
