/*
 * Backs the Hazelcast session map with the MySQL sessions table. Hazelcast calls load and loadAll
 * on cache misses, store and storeAll on writes, and delete and deleteAll on removals. Each call
 * opens its own connection from the inherited loader and closes it on exit. Keys missing any of
 * their three fields and null values are logged and skipped rather than sent to the database.
 * Database errors are logged and swallowed, so the map operation itself does not fail.
 */
package org.cyberix.softwlc.pcrf.hazelcast.user;

import com.hazelcast.map.MapStore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.mysql.MysqlLoader;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.utils.UserSessionStorageTools;

public class UserSessionStore extends MysqlLoader<SessionKey, UserSessionValue> implements MapStore<SessionKey, UserSessionValue> {
    public UserSessionStore() {
        super("sql.pcrf", DbConst.PCRF_DB_DEFAULT);
    }

    @Override
    public UserSessionValue load(SessionKey key) {
        // The miss is counted before validation, so invalid keys are counted too.
        metricMiss();
        boolean isInvalidKey = checkInvalidKey(key);
        if(isInvalidKey) {
            return null;
        }
        // The connection is closed when the block ends, whether the lookup succeeds or throws; a
        // failure is logged and reported to Hazelcast as no value.
        try(Connection connection = getConnection()) {
            UserSessionValue userSessionValue = UserSessionStorageTools.Companion.loadUserSessionByKey(key, connection, logger);
            if(userSessionValue == null) {
                logger.debug("No session value found by {}", key);
            }
            return userSessionValue;
        } catch (Exception e) {
            logger.error("Error while load user session {}. DB {}", e, key, connConfig);
            return null;
        }
    }

    @Override
    public Map<SessionKey, UserSessionValue> loadAll(Collection<SessionKey> keys) {
        logger.debug("Load {}", keys);
        Map<SessionKey, UserSessionValue> result = new HashMap<>();
        // All keys share one connection. An exception on any key ends the loop, so the result
        // holds only the keys loaded before it, and keys with no row are simply left out. Keys are
        // not validated here.
        try(Connection connection = getConnection()) {
            for(SessionKey key : keys) {
                UserSessionValue userSessionValue = UserSessionStorageTools.Companion.loadUserSessionByKey(key, connection, logger);
                if(userSessionValue == null) {
                    logger.debug("No session value found by {}", key);
                    continue;
                }
                result.put(key, userSessionValue);
            }
        } catch (Exception e) {
            logger.error("Error while load all user sessions. DB {}", e, connConfig);
        }
        return result;
    }

    @Override
    public Iterable<SessionKey> loadAllKeys() {
        // Returning null tells Hazelcast there are no keys to pre-load when the map starts, so
        // entries are read only on demand.
        return null;
    }

    @Override
    public void destroy() {
        logger.info("Destroy");
    }

    @Override
    public void store(SessionKey key, UserSessionValue value) {
        if(checkInvalidKey(key)) {
            return;
        }
        if(checkInvalidValue(key, value)) {
            logger.error("Try to store null value by key {}. Doing nothing", key);
            return;
        }
        // Only writes that pass both checks are counted.
        metricStore();
        try (Connection connection = getConnection()){
            UserSessionStorageTools.Companion.storeSession(key, value, connection);
        } catch (Exception e) {
            logger.error("Failed to store value {} by key {}. Doing nothing", e, value, key);
        }
    }

    @Override
    public void storeAll(Map<SessionKey, UserSessionValue> map) {
        logger.debug("Store all {}", map);
        // Invalid entries are skipped one by one, but an exception stops the loop, leaving later
        // entries unstored with no per-key log.
        try(Connection connection = getConnection()) {
            for(Map.Entry<SessionKey, UserSessionValue> entry : map.entrySet()) {
                SessionKey key = entry.getKey();
                UserSessionValue value = entry.getValue();
                if(checkInvalidKey(key) || checkInvalidValue(key, value)) {
                    continue;
                }
                metricStore();
                UserSessionStorageTools.Companion.storeSession(key, value, connection);
            }
        } catch (Exception e) {
            logger.error("Failed to save all session by keys", e);
        }
    }

    @Override
    public void delete(SessionKey key) {
        logger.debug("Delete {}", key);
        if(checkInvalidKey(key)) return;
        try(Connection connection = getConnection()) {
            // Parameter indexes follow the placeholder order: session id, then nas_ip, then vrf.
            try(PreparedStatement ps = connection.prepareStatement("DELETE FROM sessions WHERE session=? AND nas_ip=? AND vrf=?")) {
                ps.setString(1, key.getSessionId());
                ps.setString(2, key.getBrasIp());
                ps.setString(3, key.getVrf());
                ps.execute();
            }
        } catch (Exception e) {
            logger.error("Error while delete key {}", e, key);
        }
    }

    @Override
    public void deleteAll(Collection<SessionKey> keys) {
        logger.debug("Delete all {}", keys);
        // Every key goes into one batch sent with a single executeBatch. Keys are not validated,
        // so a key with a null field reaches setString as null.
        try(Connection connection = getConnection()) {
            try(PreparedStatement ps = connection.prepareStatement("DELETE FROM sessions WHERE session=? AND nas_ip=? AND vrf=?")) {
                for(SessionKey key : keys) {
                    ps.setString(1, key.getSessionId());
                    ps.setString(2, key.getBrasIp());
                    ps.setString(3, key.getVrf());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        } catch (Exception e) {
            logger.error("Error while delete all keys {}", e, keys);
        }
    }

    /**
     * Returns true, after logging which field is missing, when the key is null or any of its three
     * fields is null; callers then skip the key.
     */
    protected boolean checkInvalidKey(SessionKey key) {
        if(key == null) {
            logger.error("Null session key requested on try to load session");
            return true;
        }
        if(key.getBrasIp() == null) {
            logger.error("Mandatory param '{}' not found at session key {} on try to load session", JsonMsgLabel.nas_ip.name(), key);
            return true;
        }
        if(key.getVrf() == null) {
            logger.error("Mandatory param '{}' not found at session key {} on try to load session", JsonMsgLabel.vrf.name(), key);
            return true;
        }
        if(key.getSessionId() == null) {
            logger.error("Mandatory param '{}' not found at session key {} on try to load session", JsonMsgLabel.session.name(), key);
            return true;
        }
        return false;
    }

    protected boolean checkInvalidValue(SessionKey key, UserSessionValue value) {
        if(value == null) {
            logger.error("Try to store null value by key {}. Doing nothing", key);
            return true;
        }
        return false;
    }
}
