package org.cyberix.softwlc.executor.services.resource;

import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;

import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.core.convert.MongoConverter;
import org.springframework.data.mongodb.gridfs.GridFsTemplate;

/**
 * GridFsTemplate that also hands out the raw bucket of the default "fs" collection, for upload
 * streams.
 */
public class GridFsTemplateWithRawBucket extends GridFsTemplate {

    private final MongoDatabaseFactory dbFactory;

    public GridFsTemplateWithRawBucket(MongoDatabaseFactory dbFactory, MongoConverter converter) {
        super(dbFactory, converter);
        this.dbFactory = dbFactory;
    }

    public GridFSBucket getGridFSBucket() {
        return GridFSBuckets.create(dbFactory.getMongoDatabase());
    }
}
