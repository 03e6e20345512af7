package org.cyberix.softwlc.executor.configuration;

import org.cyberix.softwlc.executor.services.resource.GridFsTemplateWithRawBucket;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;

/**
 * Конфигурационный класс GridFsDriver
 *
 * @see GridFsTemplateWithRawBucket
 */
@Configuration
public class GridFsConfiguration {

    /**
     * The converter used for mapping MongoDB documents
     *
     * @see org.springframework.data.mongodb.core.convert.MappingMongoConverter
     */
    private final MappingMongoConverter mongoConverter;

    /**
     * A factory for MongoDatabase instances
     *
     * @see org.springframework.data.mongodb.MongoDatabaseFactory
     */
    private final MongoDatabaseFactory mongoDatabaseFactory;

    /**
     * Главный конструктор
     *
     * @param mongoConverter      конвертер
     * @param mongoDatabaseFactory фабрика
     */
    @Autowired
    public GridFsConfiguration(
            MappingMongoConverter mongoConverter,
            MongoDatabaseFactory mongoDatabaseFactory) {
        // Both collaborators come from the Spring context, and this class only hands them to the
        // template; it holds no state of its own.
        this.mongoConverter = mongoConverter;
        this.mongoDatabaseFactory = mongoDatabaseFactory;
    }

    /**
     * Метод для настройки GridFs
     *
     * @return {@link GridFsTemplateWithRawBucket}
     */
    @Bean
    public GridFsTemplateWithRawBucket gridFsTemplate() {
        // The bean method is named gridFsTemplate, so it is registered under that name and is the
        // instance other beans receive when they inject GridFsTemplateWithRawBucket.
        return new GridFsTemplateWithRawBucket(mongoDatabaseFactory, mongoConverter);
    }
}
