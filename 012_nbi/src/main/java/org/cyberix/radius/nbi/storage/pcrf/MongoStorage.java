package org.cyberix.radius.nbi.storage.pcrf;

import com.mongodb.client.MongoCollection;
import org.bson.Document;
import org.springframework.beans.factory.InitializingBean;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * A storage over one Mongo collection; config and collection name are set by its bean.
 */
public abstract class MongoStorage implements InitializingBean {
    private MongoConfig mongoConfig;
    private String collectionName;

    public void setMongoConfig(MongoConfig mongoConfig) {
        this.mongoConfig = mongoConfig;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    /** Checks of the collection at start; the base has none. */
    @Override
    public void afterPropertiesSet() throws Exception {
    }

    public boolean isEnabled() {
        return mongoConfig != null && mongoConfig.isEnabled();
    }

    public MongoCollection<Document> getCollection2() throws CyberixException {
        if (!isEnabled()) {
            throw CyberixException.localized(ErrorCode.MONGO_DB_DISABLED);
        }
        return getCollection2(collectionName);
    }

    /** Another collection of the same database. */
    protected MongoCollection<Document> getCollection2(String name) throws CyberixException {
        if (!isEnabled()) {
            throw CyberixException.localized(ErrorCode.MONGO_DB_DISABLED);
        }
        return mongoConfig.getDatabase().getCollection(name);
    }
}
