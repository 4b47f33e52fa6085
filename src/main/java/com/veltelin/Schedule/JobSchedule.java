/*
 * Finds start-requested jobs on a fixed delay. A non-MySQL job is marked interrupted; a MySQL job
 * gets a Debezium embedded engine that runs on a pooled thread. The job's status field is the only
 * state the poll shares with the engine's completion callback: running is written first, then
 * stopped or interrupted when the engine ends. Because a job leaves start-requested in the same
 * poll, a later poll does not pick it up again.
 */
package com.veltelin.Schedule;

import com.veltelin.common.EmbeddedConstant;
import com.veltelin.common.MySqlUtil;
import com.veltelin.config.MongoClientTemplates;
import com.veltelin.entity.Job;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.debezium.embedded.EmbeddedEngine;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Starts the jobs whose status is start-requested: a MySQL job gets an embedded engine that hands
 * each change record to its JobEntry.
 */
@Component
public class JobSchedule {

    private Logger logger = LogManager.getLogger();

    /**
     * A cached pool adds a thread whenever none is idle, so each engine, whose run blocks until it
     * ends, gets its own thread.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private MongoClientTemplates mongoClientTemplates;

    /**
     * Must end with a separator, see MySqlUtil.createConfig.
     */
    @Value("${job.store-path}")
    private String storePath;

    @Scheduled(fixedDelayString = "${job.poll-interval-ms}")
    public void startRequestedJobs() throws IOException {
        Query query = Query.query(Criteria.where("status").is(EmbeddedConstant.START_REQUESTED));
        for (Job job : mongoTemplate.find(query, Job.class, EmbeddedConstant.JOB_COLLECTION)) {
            String type = job.getConfig().getDatabase_type();
            if (EmbeddedConstant.DatabaseType.fromString(type) != EmbeddedConstant.DatabaseType.MYSQL) {
                logger.warn("job {} has database type {}, which has no change reader", job.get_id(), type);
                setStatus(job, EmbeddedConstant.INTERRUPTED);
                continue;
            }
            // offsets are saved under storePath, and the engine does not create the folder
            Files.createDirectories(Paths.get(storePath));
            // The writer is looked up under this template's database name, the same key
            // MongoBeanConfigure registered it under.
            JobEntry jobEntry = new JobEntry(job, mongoClientTemplates.getClientMongoOpertor(mongoTemplate.getDb().getName()));
            EmbeddedEngine engine = EmbeddedEngine.create()
                    .using(MySqlUtil.createConfig(job, storePath))
                    .notifying(jobEntry::insertIntoMongo)
                    .using((success, message, error) -> {
                        // A normal end gives stopped; a failure such as a refused login gives
                        // interrupted.
                        if (success) {
                            setStatus(job, EmbeddedConstant.STOPPED);
                        } else {
                            logger.error("job {} interrupted: {}", job.get_id(), message, error);
                            setStatus(job, EmbeddedConstant.INTERRUPTED);
                        }
                    })
                    .build();
            // Written before the engine starts, so it cannot overwrite the final status the
            // callback writes later on the engine thread.
            setStatus(job, EmbeddedConstant.RUNNING);
            executor.execute(engine);
        }
    }

    /**
     * Updates only the status key of the document with this job's _id.
     */
    private void setStatus(Job job, String status) {
        mongoTemplate.updateFirst(Query.query(Criteria.where("_id").is(job.get_id())), Update.update("status", status), EmbeddedConstant.JOB_COLLECTION);
    }
}
