/*
 * Stores and reads RADIUS subscriber data through JDBC, with domains always written through
 * REVERSE() and read back through REVERSE() again. The bulk generator opens one connection with
 * auto-commit off, creates unique random names, picks or generates passwords, fills in default
 * attributes, and sends rows in batches to radcheck, radreply, radcommon and radusergroup before a
 * single commit. The group methods read and batch-write a user's radusergroup rows on their own
 * pooled connections. The accounting method builds one COUNT/SUM aggregate over radacct from a
 * caller-supplied filter and runs it on a replica connection.
 */
package org.cyberix.radius.nbi.storage;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.apache.commons.text.RandomStringGenerator;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusGroup;
import org.cyberix.radius.nbi.object.RadiusOper;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.UserCategory;
import org.cyberix.radius.nbi.object.response.NbiNameDomainPriority;
import org.cyberix.radius.nbi.object.tariff.RadiusTariff;
import org.cyberix.radius.nbi.tools.Convert;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Работа с радиус-данными.
 */
@Lazy
@Component
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants {

    /**
     * Pool behind user generation and group reads and writes; the accounting sum query instead
     * takes its connection from getRadiusReplicaConnection.
     */
    private ConnectionPool radiusPool;

    /**
     * Генерация пользователей.
     * Пользователи с одинаковыми именами не генерируются.
     *
     * @param userNameCount       количество
     * @param usernameLength      длинна имени
     * @param passwordLength      длинна пароля
     * @param userNameCharacters  набор символов имени
     * @param passwordCharacters  набор символов пароля
     * @param domain              домен пользователей
     * @param tariff              тариф, может быть null; если задан, пользователи добавляются в его группу
     * @param priority            приоритет пользователя в группе тарифа
     * @param userParams          мапа атрибутов пользователя; ключ мапы - имя атрибута.
     *                            Если пароль не задан, каждому пользователю генерируется случайный пароль
     * @return пары имя/пароль сгенерированных пользователей
     */
    public List<String[]> generateRadiusUsers(
            final int userNameCount,
            final int usernameLength,
            final int passwordLength,
            final char[] userNameCharacters,
            final char[] passwordCharacters,
            final String domain,
            final RadiusTariff tariff,
            final int priority,
            final Map<String, RadiusAttrObj> userParams) throws CyberixException {

        // Rows queued on each statement since its last flush; radcheck, radreply and radusergroup
        // are flushed when their counter reaches 1000, and whatever remains is sent after the
        // loop.
        int radreplyBatchSize = 0;
        int radcheckBatchSize = 0;
        int radcommonBatchSize = 0;
        int radusergroupBatchSize = 0;
        // Set once, before the loop, when the caller supplied Cleartext-Password; every generated
        // user then shares that one password.
        boolean userPassword = false;
        // Пары имя/пароль сгенерированных пользователей.
        final List<String[]> userNamePasswords = new LinkedList<>();
        // Only radreply is probed, so a name that exists only in other tables is not seen as
        // taken; the domain is bound through REVERSE() to match the reversed form in which it is
        // stored.
        final String sqlCheckUserOnExist =
                "SELECT username,REVERSE(domain) FROM radreply WHERE username=? AND domain=REVERSE(?) LIMIT 1";
        final String sqlRadcheck =
                "INSERT INTO radcheck (username,domain,attribute,op,value) VALUES (?,REVERSE(?),?,?,?)";
        final String sqlRadreply =
                "INSERT INTO radreply (username,domain,attribute,op,value) VALUES (?,REVERSE(?),?,?,?)";
        final String sqlRadCommon =
                "INSERT INTO radcommon (username,domain,attribute,op,value) VALUES (?,REVERSE(?),?,?,?)";
        final String sqlRadusergroup =
                "INSERT INTO radusergroup (username,userdomain,groupname,groupdomain,priority) VALUES (?,REVERSE(?),?,REVERSE(?),?)";

        // Built once and reused for every user's radusergroup row; without a tariff no group rows
        // are written.
        final RadiusGroup group = (tariff != null)
                ? tariff.generateRadiusGroup()
                : null;

        // When userParams is non-null, the defaults and generated values below are put into the
        // caller's own map, so the caller sees them after the call.
        final Map<String, RadiusAttrObj> userParamsTmp = (userParams != null) ? userParams : new HashMap<>();

        try (final Connection conn = radiusPool.getConnection();
                final AutoSetAutoCommit autoCommit = new AutoSetAutoCommit(conn);
                final AutoRollback autoRollback = new AutoRollback(conn);
                final PreparedStatement checkUsernameStat = conn.prepareStatement(sqlCheckUserOnExist);
                final PreparedStatement radcheck = conn.prepareStatement(sqlRadcheck);
                final PreparedStatement radreply = conn.prepareStatement(sqlRadreply);
                final PreparedStatement radcommon = conn.prepareStatement(sqlRadCommon);
                final PreparedStatement radusergroup = conn.prepareStatement(sqlRadusergroup)) {
            // Auto-commit is switched off so every batch and the setRadstat calls share one
            // transaction, which is committed only at the end.
            autoCommit.setAutoCommit(false);
            if (userParamsTmp.containsKey("Cleartext-Password")) {
                userPassword = true;
            }

            //Установка стандартной категории пользователей (voucher)
            if (!userParamsTmp.containsKey("Cyberix-User-Category")) {
                // Users get the voucher category unless the caller gave one; OP1 is the operator
                // used.
                userParamsTmp.put("Cyberix-User-Category",
                        new RadiusAttrObj(RadiusAttr.parseRadiusAttr("Cyberix-User-Category", true),
                                RadiusOper.OP1.getOp(), UserCategory.voucher.name()));
            }

            for (int i = 0; i < userNameCount; i++) {
                String userName = null;
                boolean successGenerate = false;
                // Up to usernameLength * 256 database probes per user, and each call of
                // randomUserName may also retry up to that many times; for usernameLength 6 both
                // limits are 1536, and for 0 the loop never runs, so the exception below is
                // thrown.
                for (int j = 0; j < usernameLength * 256; j++) {
                    userName = randomUserName(userNamePasswords, userNameCharacters, usernameLength, usernameLength * 256);
                    setParamsToStatement(checkUsernameStat, userName, domain);
                    try (ResultSet resultSet = checkUsernameStat.executeQuery()) {
                        if (!resultSet.next()) {
                            successGenerate = true;
                            break;
                        }
                    }
                }
                if (!successGenerate) {
                    throw new SystemErrorException("Could not generate user name"
                            + ", cause too short user name length");
                }
                String password;
                // Without a caller password, a new SecureRandom-backed password is drawn from
                // passwordCharacters for each user and replaces the previous user's
                // Cleartext-Password in the shared map before that map is written out.
                if (!userPassword) {
                    final SecureRandom secureRandom = new SecureRandom();
                    final RandomStringGenerator.Builder secretGenerator = new RandomStringGenerator.Builder();
                    password = secretGenerator.selectFrom(passwordCharacters).usingRandom(secureRandom::nextInt)
                            .build().generate(passwordLength);
                    userParamsTmp.put("Cleartext-Password", new RadiusAttrObj(RadiusAttr.getCleartextPassword(), RadiusOper.OP2.getOp(), password));
                } else {
                    password = userParamsTmp.get("Cleartext-Password").getValue();
                }
                // Pairs are collected in generation order; randomUserName also checks this list so
                // that one call never repeats a name.
                userNamePasswords.add(new String[] {userName, password});

                // Only the first user finds this key missing, so the creation date and expiry
                // worked out here are kept in the map and reused for all later users in the same
                // call.
                if (!userParamsTmp.containsKey("Cyberix-User-Create-Date")) {
                    final Date start = new Date();
                    userParamsTmp.put("Cyberix-User-Create-Date",
                            new RadiusAttrObj(RadiusAttr.getCreateDate(), RadiusOper.OP1.getOp(),
                                    Convert.getEuroDateTime(start)));
                    if (userParamsTmp.containsKey("Cyberix-Validity-Period")) {
                        final String validityPeriod = userParamsTmp.get("Cyberix-Validity-Period").getValue();
                        // The validity period is read as minutes; a non-numeric value raises
                        // NumberFormatException, which the Throwable handler turns into
                        // SystemErrorException.
                        final int validMinutes = Integer.parseInt(validityPeriod);
                        // If start is T ms and the period is 90, expires is T + 5,400,000 ms;
                        // dividing by 1000 below stores whole Unix seconds, with OP8 as the
                        // operator.
                        final long expires = start.getTime() + TimeUnit.MINUTES.toMillis(validMinutes);
                        userParamsTmp.put("Cyberix-User-Expires",
                                new RadiusAttrObj(RadiusAttr.getExpires(), RadiusOper.OP8.getOp(),
                                        Long.toString(expires / 1000)));
                    }
                }

                for (final RadiusAttrObj attrProp : userParamsTmp.values()) {
                    //Атрибут Cyberix-User-Deactivated записывается только со значением true
                    if (attrProp.getRadiusAttr().getName().equals("Cyberix-User-Deactivated")
                            && !attrProp.getValue().equals("true")) {
                        continue;
                    }
                    final PreparedStatement insertStat;
                    // The checks run in a fixed order: check attributes go to radcheck, reply
                    // attributes to radreply, statistics attributes are not written here, and
                    // everything else goes to radcommon.
                    if (attrProp.getRadiusAttr().isCheck()) {
                        radcheckBatchSize++;
                        insertStat = radcheck;
                    } else if (attrProp.getRadiusAttr().isReply()) {
                        radreplyBatchSize++;
                        insertStat = radreply;
                    } else if (attrProp.getRadiusAttr().isStat()) {
                        // Statistics attributes are not written here; they still reach the user
                        // object that is passed to setRadstat below.
                        continue;
                    } else {
                        radcommonBatchSize++;
                        insertStat = radcommon;
                    }
                    insertStat.setString(1, userName);
                    // The user's domain is bound as given, and the REVERSE() in the insert stores
                    // it in reversed form.
                    insertStat.setString(2, domain); //домен пользователя
                    insertStat.setString(3, attrProp.getName());
                    insertStat.setString(4, attrProp.getOp());
                    insertStat.setString(5, attrProp.getValue());
                    insertStat.addBatch();
                    // Both counters are checked after every row, so whichever statement passed
                    // 1000 is flushed at once and its counter reset to zero.
                    if (radcheckBatchSize >= 1000) {
                        radcheck.executeBatch();
                        radcheckBatchSize = 0;
                    }
                    if (radreplyBatchSize >= 1000) {
                        radreply.executeBatch();
                        radreplyBatchSize = 0;
                    }
                }

                if (group != null) {
                    radusergroupBatchSize++;
                    radusergroup.setString(1, userName);
                    radusergroup.setString(2, domain);
                    radusergroup.setString(3, group.getName());
                    radusergroup.setString(4, group.getDomain());
                    radusergroup.setInt(5, priority);
                    radusergroup.addBatch();
                    // Group rows, one per user, are flushed on the same 1000-row threshold as the
                    // attribute rows.
                    if (radusergroupBatchSize >= 1000) {
                        radusergroup.executeBatch();
                        radusergroupBatchSize = 0;
                    }
                }

                // The in-memory user holds every attribute in the map, including those skipped by
                // the inserts above, and setRadstat gets the same connection while the transaction
                // is still open.
                final RadiusUser entry = new RadiusUser(userName, domain);
                userParamsTmp.values().forEach(entry::addAttr);
                if (tariff != null) {
                    entry.setTariff(tariff);
                }
                setRadstat(entry, conn, true);

            }

            // Rows left over in each statement are sent here; the commit is reached only after all
            // four flushes succeed, and any exception skips it.
            if (radcheckBatchSize > 0) {
                radcheck.executeBatch();
            }
            if (radreplyBatchSize > 0) {
                radreply.executeBatch();
            }
            if (radusergroupBatchSize > 0) {
                radusergroup.executeBatch();
            }
            if (radcommonBatchSize > 0) {
                radcommon.executeBatch();
            }
            autoRollback.commit();

            return userNamePasswords;

        } catch (CyberixException e) {
            // Checked domain errors, including a failed name generation, pass through unchanged;
            // SQL errors become DBException and anything else becomes SystemErrorException.
            throw e;
        } catch (SQLException sex) {
            Log.db.error("Error while working with DB", sex);
            throw new DBException("radius", sex, "Error while working with DB");
        } catch (Throwable e) {
            Log.db.error("System error while generate users", e);
            throw new SystemErrorException(e, new Object[] {"System error while generate users: ", e.getMessage()});
        }
    }

    /**
     * Возвращает группы пользователя из таблицы radusergroup.
     *
     * @param user пользователь
     * @return список групп пользователя (имя, домен, приоритет)
     */
    public List<NbiNameDomainPriority> getGroupList(final RadiusUser user)
            throws CyberixException {
        // Selects group name, group domain reversed back to its readable form, and priority; the
        // user's domain is matched through REVERSE() because the stored column is reversed.
        final String sql = String.format("SELECT %s, REVERSE(%s), %s FROM %s WHERE %s = ? AND %s = REVERSE(?)",
                "groupname",
                "groupdomain",
                "priority",
                "radusergroup",
                "username",
                "userdomain");
        try (Connection connection = radiusPool.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            // Name and domain fill the two placeholders in order; a user with no rows yields an
            // empty list.
            setParamsToStatement(statement, user.getName(), user.getDomain());
            try (ResultSet resultSet = statement.executeQuery()) {
                final List<NbiNameDomainPriority> result = new ArrayList<>();
                while (resultSet.next()) {
                    result.add(new NbiNameDomainPriority(resultSet.getString(1),
                            resultSet.getString(2), resultSet.getInt(3)));
                }
                return result;
            }
        } catch (CyberixException ex) {
            throw ex;
        } catch (SQLException ex) {
            Log.db.error("Failed to read table 'radusergroup'", ex);
            throw new DBException("radius", ex, "Failed to read table 'radusergroup': ", sql);
        } catch (Exception ex) {
            Log.db.error("System error", ex);
            throw new SystemErrorException(ex, new Object[] {"System error while 'radusergroup' table reading"});
        }
    }

    public void addGroupList(final RadiusUser user, final List<NbiNameDomainPriority> groups) throws CyberixException {
        // Both the user domain and the group domain are stored reversed, the same as the rows
        // written by generateRadiusUsers.
        final String sql = String.format("INSERT INTO %s (%s,%s,%s,%s,%s) VALUES (?,REVERSE(?),?,REVERSE(?),?)",
                "radusergroup",
                "username",
                "userdomain",
                "groupname",
                "groupdomain",
                "priority");
        // This runs on its own connection without an explicit transaction; whether earlier rows
        // stay when a later row fails depends on the connection's auto-commit setting.
        try (final Connection connection = radiusPool.getConnection();
                final PreparedStatement statement = connection.prepareStatement(sql)) {
            for (final NbiNameDomainPriority group : groups) {
                // Each group adds one row; an empty list still calls executeBatch, which then has
                // nothing to send.
                setParamsToStatement(statement, user.getName(), user.getDomain(), group.getName(), group.getDomain(), group.getPriority());
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (CyberixException ex) {
            throw ex;
        } catch (SQLException ex) {
            Log.db.error("Failed to write table 'radusergroup'", ex);
            throw new DBException("radius", ex, "Failed to write table 'radusergroup': ", sql);
        } catch (Exception ex) {
            Log.db.error("System error", ex);
            throw new SystemErrorException(ex, new Object[] {"System error while 'radusergroup' table writing"});
        }
    }

    //Рекурсивный генератор имени пользователя
    private String randomUserName(final List<String[]> userNamePasswords,
            final char[] usernameCharacters, final int userNameLength, int count)
            throws SystemErrorException {
        // count is the number of attempts left; every rejected name costs one attempt through a
        // recursive call, so the recursion depth can reach the count passed in.
        if (count > 0) {
            final RandomStringGenerator.Builder secretGenerator = new RandomStringGenerator.Builder();
            // The name is lowercased after generation, so upper-case input characters add no
            // variety and can cause names to match; this is one reason the duplicate check ignores
            // case.
            final String userName = secretGenerator.selectFrom(usernameCharacters)
                    .build()
                    .generate(userNameLength)
                    .toLowerCase();
            // A name is accepted only if it has 1 to 64 word characters, spaces, dots or hyphens,
            // and is not already in this call's list; with a length above 64 no attempt can
            // succeed.
            if (userName.matches("[\\w \\.-]{1,64}") && !isUserNameInList(userNamePasswords, userName)) {
                return userName;
            } else {
                // попытка выбора следующего случайного имени
                count--;
                return randomUserName(userNamePasswords, usernameCharacters, userNameLength, count);
            }
        } else {
            // Reached when every attempt is used up; the caller lets this exception pass through
            // unchanged.
            throw new SystemErrorException("Could not generate user name, cause too short user name length");
        }
    }

    //проверка имени пользователя на вхождение в общий список ранее сгенерированых имен
    private boolean isUserNameInList(final List<String[]> userNamePasswords, final String userName) {
        // A linear scan with a case-insensitive match, so each check costs time in proportion to
        // the number of users generated so far.
        for (final String[] userNamePassword : userNamePasswords) {
            if (userName.equalsIgnoreCase(userNamePassword[0])) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param sqlWhere      - Фильтр запроса
     * @param params        - параметры фильтра
     * @param fields        суммируемые поля
     * @return COUNT(*) и суммы полей
     */
    public List<BigInteger> getAccountingFieldsSum(final CharSequence sqlWhere, final List<?> params,
            final Radacct...fields) throws CyberixException {
        // With two fields the query becomes SELECT COUNT(*), SUM(f1), SUM(f2) FROM radacct a,
        // followed by the filter; each field adds its text form as a column name.
        final StringBuilder sql = new StringBuilder("SELECT COUNT(*)");
        for (Radacct field : fields) {
            sql.append(", SUM(").append(field).append(")");
        }
        sql.append(" FROM ").append("radacct").append(" a");
        // The filter is added verbatim, so it must begin with its own WHERE or other clause and
        // may use the alias a; its placeholders are filled from params in order.
        sql.append(" ").append(sqlWhere);

        try (final Connection conn = getRadiusReplicaConnection();
                final PreparedStatement stat = conn.prepareStatement(sql.toString())) {
            setParamsToStatement(stat, params);
            try (ResultSet rs = stat.executeQuery()) {
                // An aggregate with no GROUP BY always returns exactly one row, so the result of
                // next() is not checked.
                rs.next();
                // Index 0 of the result holds the row count and the sums follow in the order of
                // fields.
                final int columnCount = fields.length + 1;
                List<BigInteger> result = new ArrayList<>(columnCount);
                for (int i = 1; i <= columnCount; i++) {
                    final BigDecimal value = rs.getBigDecimal(i);
                    // SUM is NULL when no rows match, so an empty match with two fields gives [0,
                    // 0, 0]; any fractional part is dropped by toBigInteger.
                    result.add(value == null ? BigInteger.ZERO : value.toBigInteger());
                }
                return result;
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(e,
                    new Object[] {"System error while radacct table reading: ", e.getMessage()});
        }
    }
}
