package org.cyberix.softwlc.pcrf.hazelcast.vrf;

import io.reactivex.Completable;
import io.vertx.core.json.JsonArray;
import io.vertx.reactivex.ext.jdbc.JDBCClient;

/**
 * Holds SQL strings and reactive helpers for the vrf table; it cannot be instantiated.
 */
public final class VrfStorageTools {
    public static final String INSERT_VRF_PREPARED             = "INSERT INTO vrf(name, secret, port) VALUES(?,?,?)";
    public static final String SELECT_VRF_ID_BY_NAME           = "SELECT id FROM vrf WHERE name=?";
    public static final String SELECT_VRF_SECRET_PORT_BY_NAME  = "SELECT secret, port FROM vrf WHERE name=?";

    public static final String DELETE_ALL_VRF                  = "DELETE FROM vrf";
    /**
     * Removes every row whose name differs from the bound value, keeping only that one VRF.
     */
    public static final String DELETE_VRF_BY_NOT_NAME_PREPARED = "DELETE FROM vrf WHERE name !=?";

    private VrfStorageTools() throws IllegalAccessException {
        throw new IllegalAccessException("Utility class");
    }

    /**
     * Adds a virtual routing and forwarding to pcrf DB
     * @param pcrfMysqlClient JDBC клиент
     * @param vrf имя VRF
     * @param secret секретное слово сессии между NAS и pcrf.
     * @param port порт для NAS/NasClient
     */
    public static Completable insertVrfInDb(JDBCClient pcrfMysqlClient, final String vrf, final String secret, final Integer port) {
        final JsonArray vrfInsertParams = new JsonArray()
                .add(vrf)
                .add(secret)
                .add(port);
        // Only completion or error is passed on; the update result, including the row count, is
        // dropped.
        return pcrfMysqlClient.rxUpdateWithParams(INSERT_VRF_PREPARED, vrfInsertParams).ignoreElement();
    }
}
