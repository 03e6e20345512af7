/*
 * Stores entity profiles, their classes and the classes' values in the EMS database through
 * emsPool, which must be injected before any call. Each public method goes through a private
 * helper: insert returns the generated id, update returns the affected row count, and getProfiles,
 * getClasses and getValues map result rows by column position. Keys are encoded by
 * RelationType.toDb on the way in and again on the way out, so callers see plain domains. As a
 * DomainAwareStorage it reports and removes the values that belong to a domain or its subdomains.
 * Each statement borrows a pooled connection and closes it afterwards.
 */
package org.cyberix.radius.nbi.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileClassResponse;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileResponse;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileValue;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Entity profiles of the EMS database: a profile (PROFILES) has classes (PROFILE_CLASSES), each a
 * named field of a relation type whose values (PROFILE_VALUES) belong to keys. For the domain
 * relation the key is the domain, stored reversed as the monitoring reads it; domains name their
 * profiles in the DOMAIN_PARAMS param profile_id.
 */
public class EntityProfileStorage extends CyberixStorage implements DomainAwareStorage {

    /** The kinds of keys the values of a class belong to (PROFILE_CLASSES.relation_id). */
    public enum RelationType {
        /**
         * The only relation type; id 1 is the value PROFILE_CLASSES.relation_id holds for it.
         */
        domain(1);

        private final int id;

        RelationType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Returns null for an id that no constant carries; getClasses and getValues handle that
         * case.
         */
        public static RelationType byId(int id) {
            for (RelationType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return null;
        }

        /**
         * Matches the constant name ignoring case, so "DOMAIN" gives domain. Returns null when no
         * name matches.
         */
        public static RelationType byName(String name) {
            for (RelationType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }

        /** The key as stored: a domain reversed. */
        public String toDb(String key) {
            // Reversal is its own inverse, so one method both encodes and decodes:
            // "lab.example.org" is stored as "gro.elpmaxe.bal", and reversing that gives the
            // domain back.
            return new StringBuilder(key).reverse().toString();
        }
    }

    /**
     * getClasses reads these six columns by position 1 to 6, so their order matters.
     */
    private static final String CLASS_COLUMNS = "id, profile_id, name, value_regex, relation_id, descr";
    /**
     * Ends with WHERE so that callers append their condition. The join adds the class's
     * relation_id as column 5, which getValues needs to decode key_name.
     */
    private static final String VALUE_SQL = "SELECT v.id, v.class_id, v.key_name, v.value, c.relation_id FROM PROFILE_VALUES AS v "
            + "INNER JOIN PROFILE_CLASSES AS c ON c.id = v.class_id WHERE ";

    private ConnectionPool emsPool;

    @Autowired
    public void setEmsPool(@Qualifier("emsPool") ConnectionPool emsPool) {
        this.emsPool = emsPool;
    }

    public int createProfile(String name, String descr) throws CyberixException {
        // Returns the new profile id, or -1 when the driver reports no generated key.
        return insert("INSERT INTO PROFILES (name, descr) VALUES (?, ?)", name, descr);
    }

    public boolean editProfile(int id, String name, String descr) throws CyberixException {
        // Returns false when no profile has the id.
        return update("UPDATE PROFILES SET name = ?, descr = ? WHERE id = ?", name, descr, id) > 0;
    }

    /** Deletes the profile with its classes and their values. */
    public boolean deleteProfile(int id) throws CyberixException {
        // Values go first, because they are found through their classes' profile_id and cannot be
        // joined once the classes are deleted. The classes go next, so none is left pointing at a
        // removed profile.
        update("DELETE v FROM PROFILE_VALUES AS v INNER JOIN PROFILE_CLASSES AS c ON c.id = v.class_id WHERE c.profile_id = ?", id);
        update("DELETE FROM PROFILE_CLASSES WHERE profile_id = ?", id);
        // Only this last count decides the result, so a missing profile gives false even if
        // leftover classes or values were deleted.
        return update("DELETE FROM PROFILES WHERE id = ?", id) > 0;
    }

    public EntityProfileResponse getProfile(int id) throws CyberixException {
        List<EntityProfileResponse> list = getProfiles("SELECT id, name, descr FROM PROFILES WHERE id = ?", id);
        // Returns null when no profile has the id.
        return list.isEmpty() ? null : list.get(0);
    }

    public List<EntityProfileResponse> getProfiles(int offset, int count) throws CyberixException {
        // MySQL-style LIMIT offset, count: offset 20 and count 10 give rows 21 to 30 in id order.
        return getProfiles("SELECT id, name, descr FROM PROFILES ORDER BY id LIMIT ?, ?", offset, count);
    }

    public int getProfileCount() throws CyberixException {
        try (Connection conn = emsPool.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM PROFILES");
             ResultSet rs = ps.executeQuery()) {
            // COUNT(*) without GROUP BY always yields one row; the 0 only covers an empty result.
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            throw new DBException(emsPool.getName(), e);
        }
    }

    public int createClass(int profileId, String name, String valueRegex, RelationType type, String descr)
            throws CyberixException {
        // The relation type is stored as its numeric id. Returns the new class id, or -1.
        return insert("INSERT INTO PROFILE_CLASSES (profile_id, name, value_regex, relation_id, descr) VALUES (?, ?, ?, ?, ?)",
                profileId, name, valueRegex, type.getId(), descr);
    }

    public boolean editClass(int id, String name, String valueRegex, RelationType type, String descr) throws CyberixException {
        return update("UPDATE PROFILE_CLASSES SET name = ?, value_regex = ?, relation_id = ?, descr = ? WHERE id = ?",
                name, valueRegex, type.getId(), descr, id) > 0;
    }

    public boolean deleteClass(int id) throws CyberixException {
        // Values are removed first, so none is left pointing at the deleted class.
        update("DELETE FROM PROFILE_VALUES WHERE class_id = ?", id);
        return update("DELETE FROM PROFILE_CLASSES WHERE id = ?", id) > 0;
    }

    public EntityProfileClassResponse getClass(int id) throws CyberixException {
        List<EntityProfileClassResponse> list = getClasses("SELECT " + CLASS_COLUMNS + " FROM PROFILE_CLASSES WHERE id = ?", id);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The classes of the profile; of one relation type unless type is null. */
    public List<EntityProfileClassResponse> getClasses(int profileId, RelationType type) throws CyberixException {
        String sql = "SELECT " + CLASS_COLUMNS + " FROM PROFILE_CLASSES WHERE profile_id = ?";
        // Both branches order by id; a non-null type only adds the relation_id condition.
        return type == null ? getClasses(sql + " ORDER BY id", profileId)
                : getClasses(sql + " AND relation_id = ? ORDER BY id", profileId, type.getId());
    }

    /** Adds a value of a class for a key (not yet stored form) and gives its id. */
    public int createValue(EntityProfileClassResponse profileClass, String keyName, String value) throws CyberixException {
        // The class's relation type name chooses the stored form of the key. A class whose
        // relation_id matched no constant carries the id as text, and valueOf then throws
        // IllegalArgumentException.
        return insert("INSERT INTO PROFILE_VALUES (key_name, class_id, value) VALUES (?, ?, ?)",
                RelationType.valueOf(profileClass.getRelationType()).toDb(keyName), profileClass.getId(), value);
    }

    public boolean editValue(int id, String value) throws CyberixException {
        return update("UPDATE PROFILE_VALUES SET value = ? WHERE id = ?", value, id) > 0;
    }

    public int deleteValues(Integer[] ids) throws CyberixException {
        // Sums the rows deleted one id at a time. An id with no row adds 0, and an empty array
        // gives 0.
        int count = 0;
        for (Integer id : ids) {
            count += update("DELETE FROM PROFILE_VALUES WHERE id = ?", id);
        }
        return count;
    }

    /** Replaces the value of the class for the key. */
    public void setValue(EntityProfileClassResponse profileClass, String keyName, String value) throws CyberixException {
        // Deleting every row for this class and stored key before the insert leaves one value for
        // the key. The key is encoded here, and createValue encodes it again from the plain name.
        update("DELETE FROM PROFILE_VALUES WHERE class_id = ? AND key_name = ?", profileClass.getId(),
                RelationType.valueOf(profileClass.getRelationType()).toDb(keyName));
        createValue(profileClass, keyName, value);
    }

    public EntityProfileValue getValue(int id) throws CyberixException {
        List<EntityProfileValue> list = getValues(VALUE_SQL + "v.id = ?", id);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<EntityProfileValue> getValues(int classId) throws CyberixException {
        // Keys in the result are decoded back to their plain form.
        return getValues(VALUE_SQL + "v.class_id = ? ORDER BY v.id", classId);
    }

    public EntityProfileValue getValue(EntityProfileClassResponse profileClass, String keyName) throws CyberixException {
        // The key is encoded the way stored keys are, so the equality match works. Returns null
        // when the class has no value for the key.
        List<EntityProfileValue> list = getValues(VALUE_SQL + "v.class_id = ? AND v.key_name = ?", profileClass.getId(),
                RelationType.valueOf(profileClass.getRelationType()).toDb(keyName));
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<String> isDomainNameUsed(String domain) throws CyberixException {
        // Collects one message per distinct class name holding a value for the domain; the list is
        // empty when the domain is unused.
        List<String> result = new ArrayList<>();
        String key = RelationType.domain.toDb(domain);
        // Matches the domain itself or any subdomain. example.org reverses to gro.elpmaxe, and
        // a.example.org reverses to gro.elpmaxe.a, which the LIKE prefix gro.elpmaxe. catches. The
        // key passes through CommonUtils.escapeLike before the suffix is added.
        try (Connection conn = emsPool.getConnection();
             PreparedStatement ps = createPreparedStatement(conn, "SELECT DISTINCT c.name FROM PROFILE_VALUES AS v "
                     + "INNER JOIN PROFILE_CLASSES AS c ON c.id = v.class_id WHERE c.relation_id = ? AND (v.key_name = ? OR v.key_name LIKE ?)",
                     RelationType.domain.getId(), key, CommonUtils.escapeLike(key) + ".%");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add("Entity profile class '" + rs.getString(1) + "'");
            }
        } catch (SQLException e) {
            throw new DBException(emsPool.getName(), e);
        }
        return result;
    }

    @Override
    public void deleteDomainDependencies(String domain) throws CyberixException {
        String key = RelationType.domain.toDb(domain);
        // Uses the same domain-or-subdomain match as isDomainNameUsed and deletes only the values,
        // keeping their classes.
        update("DELETE v FROM PROFILE_VALUES AS v INNER JOIN PROFILE_CLASSES AS c ON c.id = v.class_id "
                + "WHERE c.relation_id = ? AND (v.key_name = ? OR v.key_name LIKE ?)", RelationType.domain.getId(), key,
                CommonUtils.escapeLike(key) + ".%");
    }

    private List<EntityProfileResponse> getProfiles(String sql, Object... params) throws CyberixException {
        List<EntityProfileResponse> list = new ArrayList<>();
        try (Connection conn = emsPool.getConnection();
             PreparedStatement ps = createPreparedStatement(conn, sql, params);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                EntityProfileResponse profile = new EntityProfileResponse();
                profile.setId(rs.getInt(1));
                profile.setName(rs.getString(2));
                profile.setDescr(rs.getString(3));
                list.add(profile);
            }
        } catch (SQLException e) {
            throw new DBException(emsPool.getName(), e);
        }
        return list;
    }

    private List<EntityProfileClassResponse> getClasses(String sql, Object... params) throws CyberixException {
        List<EntityProfileClassResponse> list = new ArrayList<>();
        try (Connection conn = emsPool.getConnection();
             PreparedStatement ps = createPreparedStatement(conn, sql, params);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                EntityProfileClassResponse profileClass = new EntityProfileClassResponse();
                profileClass.setId(rs.getInt(1));
                profileClass.setProfileId(rs.getInt(2));
                profileClass.setName(rs.getString(3));
                profileClass.setValueRegex(rs.getString(4));
                // An unknown relation_id is kept as its number in text, so the class still loads.
                RelationType type = RelationType.byId(rs.getInt(5));
                profileClass.setRelationType(type == null ? String.valueOf(rs.getInt(5)) : type.name());
                profileClass.setDescr(rs.getString(6));
                list.add(profileClass);
            }
        } catch (SQLException e) {
            throw new DBException(emsPool.getName(), e);
        }
        return list;
    }

    private List<EntityProfileValue> getValues(String sql, Object... params) throws CyberixException {
        List<EntityProfileValue> list = new ArrayList<>();
        try (Connection conn = emsPool.getConnection();
             PreparedStatement ps = createPreparedStatement(conn, sql, params);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // keys of the domain relation are stored reversed: reversing again gives the domain
                String key = RelationType.byId(rs.getInt(5)) == null ? rs.getString(3)
                        : RelationType.byId(rs.getInt(5)).toDb(rs.getString(3));
                // Columns are read by position: id, class_id, the decoded key and the value.
                list.add(new EntityProfileValue(rs.getInt(1), rs.getInt(2), key, rs.getString(4)));
            }
        } catch (SQLException e) {
            throw new DBException(emsPool.getName(), e);
        }
        return list;
    }

    private int insert(String sql, Object... params) throws CyberixException {
        try (Connection conn = emsPool.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // Logs only the SQL text; the bound values are not logged.
            setSqlInfo(conn, sql);
            setParamsToStatement(ps, params);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                return rs.next() ? rs.getInt(1) : -1;
            }
        } catch (SQLException e) {
            throw new DBException(emsPool.getName(), e);
        }
    }

    private int update(String sql, Object... params) throws CyberixException {
        try (Connection conn = emsPool.getConnection();
             PreparedStatement ps = createPreparedStatement(conn, sql, params)) {
            setSqlInfo(conn, sql);
            // Returns the number of rows affected; any SQLException becomes a DBException that
            // names the pool.
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new DBException(emsPool.getName(), e);
        }
    }
}
