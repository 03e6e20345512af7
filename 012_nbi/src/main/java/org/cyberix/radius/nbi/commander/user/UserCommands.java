/*
 * Shared helpers of the RADIUS user commanders: they unwrap checked results into exceptions, look
 * up existing users, replace a clear-text password with its hashed form, and run work on one
 * connection with autocommit off, committing at the end. Failures are raised as CyberixException,
 * so a commander can let them propagate into the response.
 */
package org.cyberix.radius.nbi.commander.user;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.radius.nbi.commander.user.utils.PasswordType;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.tls.CertificateSubjectInfo;
import org.cyberix.radius.nbi.object.tls.TlsCrtData;
import org.cyberix.radius.nbi.storage.AutoRollback;
import org.cyberix.radius.nbi.storage.AutoSetAutoCommit;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.cyberix.radius.nbi.tools.sso.Result;

/**
 * Steps the RADIUS user commanders share.
 */
final class UserCommands {
    static final String ENCRYPTION_TYPE = "Encryption-Type";

    /** Work on one connection of the radius database, committed together. */
    interface Transaction {
        /**
         * inTransaction commits only after run returns normally.
         */
        void run(Connection connection) throws CyberixException;
    }

    private UserCommands() {
    }

    /** The value, or the error of its check as an exception (so that it becomes the response). */
    static <T> T checked(ErrorCodeWith<T> value) throws CyberixException {
        // A failed check becomes an exception built from its response code and detail; on success
        // the wrapped object is returned, which may be null, as the list commander's test of its
        // domain shows.
        if (!value.isSuccess()) {
            throw error(value.getResponse());
        }
        return value.getObject();
    }

    static CyberixException error(IResponse response) {
        // The response must be an NbiResponse, otherwise the cast throws ClassCastException; the
        // numeric code is mapped back through ErrorCode.getByCode.
        return new CyberixException(ErrorCode.getByCode(response.getCode()), ((NbiResponse) response).getDetail());
    }

    /** The user of the radius database, or NO_SUCH_RADIUS_USER. */
    static RadiusUser existing(RadiusStorage storage, String name, String domain) throws CyberixException {
        RadiusUser user = new RadiusUser(name, domain);
        // A null from containsName means absent; the same user object passed to it is what is
        // returned on success.
        if (storage.containsName(name, domain, user) == null) {
            throw CyberixException.localized(ErrorCode.NO_SUCH_RADIUS_USER, name, domain);
        }
        return user;
    }

    /**
     * Stores a given Cleartext-Password hashed by its Encryption-Type (ModifyRadiusUserCommander.
     * addHashPasswordAttr); the user keeps one password attribute and no Encryption-Type.
     */
    static void hashPassword(ModifyRadiusUserCommander<?> commander, RadiusUser user) throws CyberixException {
        RadiusAttrObj password = user.getAttr(PasswordType.ClearText.getRadiusAttribute());
        RadiusAttrObj hashType = user.getAttr(ENCRYPTION_TYPE);
        // Encryption-Type is removed even when no password is given, so it is never kept as a user
        // attribute.
        user.removeAttr(ENCRYPTION_TYPE);
        // Without a clear-text password nothing is hashed and any hashed password attribute
        // already on the user stays.
        if (password == null) {
            return;
        }
        // LinkedHashMap keeps the attributes in the order addHashPasswordAttr puts them.
        Map<String, RadiusAttrObj> attrs = new LinkedHashMap<>();
        Result<String, NbiResponse> result = commander.addHashPasswordAttr(attrs, password, hashType,
                user.getAttr("Cyberix-User-Category"));
        if (result.isErr()) {
            throw error(result.getErr());
        }
        // Every password attribute type, clear and hashed, is dropped before the result is added,
        // so a user sent with Cleartext-Password and Encryption-Type MD5 ends with only what
        // addHashPasswordAttr put into attrs as its password attributes.
        for (PasswordType type : PasswordType.values()) {
            user.removeAttr(type.getRadiusAttribute());
        }
        user.getAttrList().addAll(attrs.values());
    }

    static void inTransaction(ConnectionPool pool, Transaction work) throws CyberixException {
        try (Connection connection = pool.getConnection();
             AutoSetAutoCommit autoCommit = new AutoSetAutoCommit(connection);
             AutoRollback rollback = new AutoRollback(connection)) {
            // With autocommit on, each statement of the work would commit by itself and the final
            // commit could not group them.
            autoCommit.setAutoCommit(false);
            work.run(connection);
            // Commit comes last, so it is not reached when run throws.
            rollback.commit();
        } catch (SQLException e) {
            throw new DBException("radius", e, "SQL error: ", e.getMessage());
        }
    }

    static List<RadiusUser> single(RadiusUser user) {
        // List.of gives an immutable list and throws on a null user.
        return List.of(user);
    }

    /** The certificate subject of the older TlsCrtData: user@emailDomain and the country; null for none. */
    static CertificateSubjectInfo subject(TlsCrtData data, String username) {
        if (data == null) {
            return null;
        }
        CertificateSubjectInfo subject = new CertificateSubjectInfo();
        subject.setPeriod(data.getPeriod());
        subject.setCountry(data.getCountry());
        if (!username.isEmpty() && data.getEmailDomain() != null && !data.getEmailDomain().isEmpty()) {
            subject.setEmail(username + "@" + data.getEmailDomain());
        }
        return subject;
    }
}
