/*
 * Wraps the MongoTemplate of one database; insertOne passes failures on as Spring's
 * DataAccessException, which a test expects to come out of JobEntry.
 */
package com.veltelin.repositories;

import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Writes into one Mongo database.
 */
public class ClientMongoOpertor {

    private MongoTemplate mongoTemplate;

    public ClientMongoOpertor(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    /**
     * Stores the object as one document of the named collection.
     */
    public void insertOne(Object object, String collectionName) {
        mongoTemplate.insert(object, collectionName);
    }
}
