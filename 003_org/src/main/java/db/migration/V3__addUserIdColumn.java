/*
 * Adds a user_id foreign key to auth_token and fills it from the subject of each stored signed
 * token, as a Flyway Java migration. The constructor loads an RSA public key from the file named
 * by the keys.public config entry, and getUsername uses that key to verify each token and read its
 * subject. migrate reads all users and tokens, adds a nullable column, sets user_id on one token
 * per user, deletes every token still without a user, and finally makes the column NOT NULL. That
 * last step can succeed only once no null rows remain.
 */
package db.migration;

import com.google.common.base.Strings;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.doors.utils.PemUtils;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class V3__addUserIdColumn extends BaseJavaMigration {
    private static final Logger logger = LogManager.getLogger(V3__addUserIdColumn.class);

    private static final String SELECT_USERS_SQL = "SELECT id, username FROM user";
    private static final String SELECT_TOKENS_SQL = "SELECT id,token FROM auth_token";
    private static final String DELETE_TOKENS_SQL = "DELETE FROM auth_token WHERE user_id IS NULL";
    private static final String UPDATE_USER_ID_SQL = "UPDATE auth_token SET user_id=(?) WHERE id=(?)";
    private static final String ALTER_USER_ID_SQL = "ALTER TABLE auth_token CHANGE COLUMN user_id user_id INT NOT NULL";
    private static final String ADD_USER_ID_COLUMN_SQL = "ALTER TABLE auth_token ADD user_id INT, ADD FOREIGN KEY user_fc(user_id) REFERENCES user(id) ON DELETE CASCADE";

    /**
     * Stays null when the config or the key file cannot be read, because the constructor logs
     * those errors instead of throwing.
     */
    private PublicKey publicKey;

    public V3__addUserIdColumn() {
        File applicationResource = new File("/etc/cyberix-doors/application.conf");
        Resource resource = applicationResource.exists() ?
                new FileSystemResource(applicationResource) : new ClassPathResource("default.conf");

        if (!resource.exists()) {
            logger.error("Resource application.conf not found");
        } else {
            File propPath = null;
            try {
                propPath = resource.getFile();
            } catch (IOException e) {
                logger.error("Cant take properties path. {}" + e.getMessage());
            }

            if (propPath != null) {
                try {
                    Config config = ConfigFactory.parseFile(propPath);
                    // getString throws a ConfigException when the key is missing. The generic
                    // catch below logs it and leaves publicKey null.
                    String value = config.getString("keys.public");
                    if (Strings.isNullOrEmpty(value)) {
                        throw new Exception("Not found keys.public in application.conf");
                    }

                    String publicKeyPath = value;
                    publicKey = PemUtils.readPublicKeyFromFile(publicKeyPath, "RSA");
                }catch (IOException e) {
                    logger.error("Cant take auth properties. {}", e.getMessage());
                }catch (Exception e) {
                    logger.error(e.getMessage());
                }
            }
        }
    }

    @Override
    public void migrate(Context context) throws Exception {
        // users maps each username to its id, so a duplicated username keeps the id of the last
        // row read. tokens maps the text of each token to be kept to its row id.
        Map<String, Integer> users = new HashMap<>();
        Map<String, Integer> tokens = new HashMap<>();
        Set<Integer> usersWithTokens = new HashSet<>();

        try(Statement statement = context.getConnection().createStatement()) {
            ResultSet usersRS = statement.executeQuery(SELECT_USERS_SQL);
            while(usersRS.next()) {
                int id = usersRS.getInt(1);
                String username = usersRS.getString(2);
                users.put(username, id);
            }
        }

        try(Statement statement = context.getConnection().createStatement()) {
            ResultSet resultSet = statement.executeQuery(SELECT_TOKENS_SQL);
            while (resultSet.next()) {
                Integer tokenId = resultSet.getInt(1);
                String token = resultSet.getString(2);
                // Tokens that fail verification (bad signature, expired or malformed), and tokens
                // whose subject names no known user, are skipped here and are therefore deleted
                // later.
                String username = getUsername(token);
                if (username == null) {
                    continue;
                }
                Integer userId = users.get(username);
                if (userId == null) {
                    continue;
                }
                // Only the first token found for each user is kept; the rest are deleted below
                if (!usersWithTokens.contains(userId)) {
                    tokens.put(token, tokenId);
                    usersWithTokens.add(userId);
                }
            }
            // The column is added only after the tokens have been read. It starts nullable so
            // existing rows stay valid until the update and delete below.
            statement.execute(ADD_USER_ID_COLUMN_SQL);
        }

        try(PreparedStatement statement = context.getConnection().prepareStatement(UPDATE_USER_ID_SQL)) {
            for (Map.Entry<String, Integer> entry : tokens.entrySet()) {
                String token = entry.getKey();
                Integer tokenId = entry.getValue();
                // The token is verified a second time here to recover its username. This relies on
                // the same checks passing as in the loop above, so that users.get returns an id.
                String username = getUsername(token);
                Integer userId = users.get(username);

                statement.setInt(1, userId);
                statement.setInt(2, tokenId);
                statement.addBatch();
            }
            // All updates are sent as one batch. An empty tokens map sends an empty batch.
            statement.executeBatch();
            // Removes every token that was skipped, or that was not the first found for its user,
            // since those rows still have a null user_id.
            statement.execute(DELETE_TOKENS_SQL);
        }

        try(Statement statement = context.getConnection().createStatement()) {
            // Must run last, because the NOT NULL change fails while any auth_token row still has
            // a null user_id.
            statement.execute(ALTER_USER_ID_SQL);
        }
    }

    /**
     * Feeds five SQL strings into CRC32 in a fixed order. Changing any of them, or their order,
     * changes the value Flyway checks against its history. The int cast wraps values above 2^31-1
     * to negatives.
     */
    public Integer getChecksum() {
        CRC32 crc32 = new CRC32();
        crc32.update(SELECT_USERS_SQL.getBytes(StandardCharsets.UTF_8));
        crc32.update(SELECT_TOKENS_SQL.getBytes(StandardCharsets.UTF_8));
        crc32.update(DELETE_TOKENS_SQL.getBytes(StandardCharsets.UTF_8));
        crc32.update(UPDATE_USER_ID_SQL.getBytes(StandardCharsets.UTF_8));
        crc32.update(ADD_USER_ID_COLUMN_SQL.getBytes(StandardCharsets.UTF_8));
        return (int) crc32.getValue();
    }

    /**
     * Verifies the token's signature with publicKey and returns its subject claim. A JwtException,
     * which covers expired and badly signed tokens, or an IllegalArgumentException is logged and
     * turned into null.
     */
    private String getUsername(String token) {
        try {
            return ((Claims) Jwts.parser()
                    .verifyWith(publicKey)
                    .build()
                    .parseSignedClaims(token)
                    .getPayload()).getSubject();
        } catch (JwtException | IllegalArgumentException e) {
            logger.warn("Failed to parse JWT", e);
            return null;
        }
    }
}
