/*
 * Builds the single ClientMongoOpertor bean for the database of Spring's MongoTemplate and puts it
 * into the static map MongoClientTemplates.mongoOpertor. JobSchedule later fetches it from that
 * map by the same database name.
 */
package com.veltelin.config;

import com.veltelin.repositories.ClientMongoOpertor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Creates the ClientMongoOpertor of the configured Mongo database and registers it in
 * MongoClientTemplates under that database's name.
 */
@Configuration
public class MongoBeanConfigure {

    /**
     * Keeps the weak key of MongoClientTemplates.mongoOpertor referenced.
     */
    private String database;

    @Bean
    public ClientMongoOpertor clientMongoOpertor(MongoTemplate mongoTemplate) {
        ClientMongoOpertor clientMongoOpertor = new ClientMongoOpertor(mongoTemplate);
        database = mongoTemplate.getDb().getName();
        MongoClientTemplates.mongoOpertor.put(database, clientMongoOpertor);
        return clientMongoOpertor;
    }
}
