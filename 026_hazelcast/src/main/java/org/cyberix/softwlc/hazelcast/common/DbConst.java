package org.cyberix.softwlc.hazelcast.common;

import io.vertx.core.json.JsonObject;

/**
 * Defaults of the database sections of the main config ({url,user,password,max_pool_size}), used
 * when a section is absent, and the names of the Hazelcast maps loaded from MySQL.
 */
public final class DbConst {

    private static final String URL_OPTIONS = "?useUnicode=true&characterEncoding=utf8&connectTimeout=5000&socketTimeout=5000";

    public static final JsonObject PCRF_DB_DEFAULT = db("pcrf");
    public static final JsonObject EMS_DB_DEFAULT = db("cyberix_ems");
    public static final JsonObject RADIUS_DB_DEFAULT = db("radius");
    public static final JsonObject SQL_AUTH_SRV_DEFAULT = db("cyberix_auth_service");
    public static final JsonObject OTT_DB_DEFAULT = db("ott");
    public static final JsonObject MONGO_PCRF_DEFAULT = new JsonObject()
            .put("connection_string", "mongodb://localhost:27017/pcrf");

    public static final String MYSQL_NAS = "mysqlNas";
    public static final String MYSQL_TARIFF = "mysqlTariff";
    public static final String MYSQL_CELL = "mysqlCell";

    /** Page size and first row of the list queries when the request names none. */
    public static final int DEF_LIMIT = 100;
    public static final int DEF_OFFSET = 0;

    private DbConst() {
    }

    private static JsonObject db(String name) {
        return new JsonObject()
                .put("url", "jdbc:mysql://localhost/" + name + URL_OPTIONS)
                .put("user", "javauser")
                .put("password", "javapassword")
                .put("max_pool_size", 16);
    }
}
