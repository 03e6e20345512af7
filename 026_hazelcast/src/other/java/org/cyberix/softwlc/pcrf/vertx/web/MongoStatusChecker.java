/*
 * Runs the MongoDB replSetGetStatus and serverStatus commands against the admin database through
 * an async client built from the configured connection string. Every credential in that string is
 * rebound to the admin database. Each reply document is wrapped in a JsonObject and handed to the
 * caller's handler on the Vert.x context given at construction. A nested codec maps BSON
 * timestamps, which such status replies can hold, to and from JSON objects shaped as
 * {"$timestamp":{"t":...,"i":...}}.
 */
package org.cyberix.softwlc.pcrf.vertx.web;

import com.mongodb.ConnectionString;
import com.mongodb.MongoCredential;
import com.mongodb.async.client.MongoClient;
import com.mongodb.async.client.MongoClientSettings;
import com.mongodb.async.client.MongoClients;
import com.mongodb.async.client.MongoDatabase;
import com.mongodb.connection.ClusterSettings;

import io.vertx.core.AsyncResult;
import io.vertx.core.Context;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.mongo.impl.codec.json.JsonObjectCodec;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonReader;
import org.bson.BsonTimestamp;
import org.bson.BsonType;
import org.bson.BsonWriter;
import org.bson.Document;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.codecs.configuration.CodecRegistries;
import org.cyberix.softwlc.hazelcast.mongo.MongoConfig;
import org.cyberix.softwlc.pcrf.common.PcrfConst;

public class MongoStatusChecker {
    private final static String ADMIN_DATABASE = "admin";
    private final static String COMMAND_GET_REPL_SET_STATUS = "replSetGetStatus";
    private final static String COMMAND_GET_MONGO_STATUS = "serverStatus";
    private final Context context;
    private final MongoDatabase adminDatabase;

    public MongoStatusChecker(final Context context, final JsonObject config) {
        // When "mongo.pcrf" is absent, PcrfConst.MONGO_PCRF_DEFAULT is used, and a missing
        // connection string falls back to the MongoConfig default.
        final JsonObject mongoConfig = config.getJsonObject("mongo.pcrf", PcrfConst.MONGO_PCRF_DEFAULT);
        final String connectionStringFromConfig = mongoConfig.getString(
                MongoConfig.connection_string.name(),
                MongoConfig.connection_string.getString());
        final ConnectionString connectionString = new ConnectionString(connectionStringFromConfig);

        // Create a copy of all credentials with db name = admin
        final List<MongoCredential> credentials = connectionString.getCredentialList().stream()
                .map(mc -> MongoCredential.createCredential(mc.getUserName(), ADMIN_DATABASE, mc.getPassword()))
                .collect(Collectors.toList());

        // Cluster settings come from the connection string; credentials are the admin copies above
        final MongoClientSettings settings = MongoClientSettings.builder()
                .clusterSettings(ClusterSettings.builder().applyConnectionString(connectionString).build())
                .credentialList(credentials).codecRegistry(CodecRegistries.fromRegistries(
                        MongoClients.getDefaultCodecRegistry(),
                        CodecRegistries.fromCodecs(new ExtendedJsonObjectCodec())
                )).build();

        // Only the admin database handle is kept. The client itself is reachable through it and is
        // not stored separately.
        final MongoClient client = MongoClients.create(settings);
        this.adminDatabase = client.getDatabase(ADMIN_DATABASE);

        // Kept so that driver callbacks can be moved back onto this Vert.x context before any
        // handler runs.
        this.context = Objects.requireNonNull(context, "context");
    }

    public void getReplicaSetStatus(final Handler<AsyncResult<JsonObject>> resultHandler) {
        // Builds the command document {replSetGetStatus: 1} for the admin database.
        final BsonDocument command = new BsonDocument(COMMAND_GET_REPL_SET_STATUS, new BsonInt32(1));

        // The driver calls back on its own thread, and runOnContext reschedules onto the stored
        // context. A null throwable means success, so the reply is wrapped as a JsonObject;
        // otherwise the handler gets a failed future.
        adminDatabase.runCommand(command, (Document r, Throwable t) -> context.runOnContext(v -> {
            if (t == null) {
                resultHandler.handle(Future.succeededFuture(new JsonObject(r)));
            } else {
                resultHandler.handle(Future.failedFuture(t));
            }
        }));
    }

    public void getMongoStatus(final Handler<AsyncResult<JsonObject>> resultHandler) {
        // Same flow as the replica set query, but with the document {serverStatus: 1}.
        final BsonDocument command = new BsonDocument(COMMAND_GET_MONGO_STATUS, new BsonInt32(1));

        adminDatabase.runCommand(command, (Document r, Throwable t) -> context.runOnContext(v -> {
            if (t == null) {
                resultHandler.handle(Future.succeededFuture(new JsonObject(r)));
            } else {
                resultHandler.handle(Future.failedFuture(t));
            }
        }));
    }

    /**
     * Extended version of {@link JsonObjectCodec} which provides TIMESTAMP bson type processing
     */
    private final static class ExtendedJsonObjectCodec extends JsonObjectCodec {
        /**
         * A timestamp is represented in JSON as an object whose only key is this one, holding the
         * time under "t" and the increment under "i".
         */
        static final String TIMESTAMP_FIELD = "$timestamp";
        static final String TIMESTAMP_TIME_FIELD = "t";
        static final String TIMESTAMP_INCREMENT_FIELD = "i";

        ExtendedJsonObjectCodec() {
            super(new JsonObject());
        }

        @Override
        protected BsonType getBsonType(Object value) {
            // Any JsonObject containing "$timestamp" is sent down the TIMESTAMP write path instead
            // of being written as a nested document. For example, {"$timestamp":{"t":5,"i":2}}
            // becomes one BSON timestamp.
            BsonType type = super.getBsonType(value);
            if (type == BsonType.DOCUMENT) {
                JsonObject obj = (JsonObject) value;
                if (obj.containsKey(TIMESTAMP_FIELD)) {
                    return BsonType.TIMESTAMP;
                }
            }
            return type;
        }

        @Override
        protected Object readTimeStamp(BsonReader reader, DecoderContext ctx) {
            final JsonObject result = new JsonObject();
            final JsonObject timeStampComponent = new JsonObject();
            // For example, a BSON timestamp with time 5 and increment 2 yields
            // {"$timestamp":{"t":5,"i":2}}.
            BsonTimestamp bson = reader.readTimestamp();
            timeStampComponent.put(TIMESTAMP_TIME_FIELD, bson.getTime());
            timeStampComponent.put(TIMESTAMP_INCREMENT_FIELD, bson.getInc());
            result.put(TIMESTAMP_FIELD, timeStampComponent);
            return result;
        }

        @Override
        protected void writeTimeStamp(BsonWriter writer, String name, Object value, EncoderContext ctx) {
            // The inner object must carry integer "t" and "i" values, because they are unboxed
            // into the BsonTimestamp constructor. A missing one fails with a null value.
            final JsonObject timeStamp = ((JsonObject) value).getJsonObject(TIMESTAMP_FIELD);
            final BsonTimestamp bson = new BsonTimestamp(
                    timeStamp.getInteger(TIMESTAMP_TIME_FIELD),
                    timeStamp.getInteger(TIMESTAMP_INCREMENT_FIELD)
            );
            writer.writeTimestamp(bson);
        }
    }
}
