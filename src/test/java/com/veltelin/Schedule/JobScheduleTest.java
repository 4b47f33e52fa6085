/*
 * Runs the application against an in-memory Mongo server on a free port, with jobs polled every
 * 200 ms. Tests insert start-requested job documents, then poll Mongo through await until statuses
 * or captured rows appear, failing after 60 seconds. The JobEntry test calls insertIntoMongo
 * directly with hand-built Kafka Connect records.
 */
package com.veltelin.Schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltelin.common.EmbeddedConstant;
import com.veltelin.config.MongoClientTemplates;
import com.veltelin.entity.Job;
import com.veltelin.repositories.ClientMongoOpertor;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.function.BooleanSupplier;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.dao.DataAccessException;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Needs MariaDB on 127.0.0.1:3306 with binary logging in ROW format and the user veltelin, as
 * scripts/test.sh starts it.
 */
@SpringBootTest(properties = "job.poll-interval-ms=200")
@ExtendWith(OutputCaptureExtension.class)
class JobScheduleTest {

    /**
     * An open JSON prefix: callers append database_name, database_password and the closing brace.
     */
    static final String MYSQL = "{database_type: 'mysql', database_host: '127.0.0.1', database_port: 3306, database_username: 'veltelin', ";

    static final MongoServer mongoServer = new MongoServer(new MemoryBackend());

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        // bind with no arguments takes a free local port; the URI's path makes veltelin the
        // database name used as the registry key.
        InetSocketAddress address = mongoServer.bind();
        registry.add("spring.data.mongodb.uri", () -> "mongodb://127.0.0.1:" + address.getPort() + "/veltelin");
        // A fresh folder per run holds no offsets from earlier runs, and the trailing slash is
        // what JobSchedule's storePath needs.
        registry.add("job.store-path", () -> "target/store-" + System.nanoTime() + "/");
    }

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    MongoClientTemplates mongoClientTemplates;

    @Test
    void capturesRowsOfEachJobsDatabaseOnly() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "veltelin", "veltelin"); Statement statement = conn.createStatement()) {
            for (String db : new String[] {"veltelin_a", "veltelin_b"}) {
                statement.execute("CREATE DATABASE IF NOT EXISTS " + db);
                statement.execute("CREATE TABLE IF NOT EXISTS " + db + ".t (id INT AUTO_INCREMENT PRIMARY KEY, v VARCHAR(64))");
            }
            // two jobs read the binlog of the same server at once
            requestJob("capture", MYSQL + "database_name: 'veltelin_a', database_password: 'veltelin'}");
            requestJob("capture-b", MYSQL + "database_name: 'veltelin_b', database_password: 'veltelin'}");
            awaitStatus("capture", EmbeddedConstant.RUNNING);
            awaitStatus("capture-b", EmbeddedConstant.RUNNING);
            // CREATE TABLE IF NOT EXISTS keeps rows from earlier runs, so nanoTime makes this text
            // unique and old rows cannot satisfy the wait.
            String mark = "mark-" + System.nanoTime();
            // The veltelin_b row goes first, so by the time job capture has seen the veltelin_a
            // row, it has also passed the earlier b event in the shared binlog.
            statement.execute("INSERT INTO veltelin_b.t (v) VALUES ('" + mark + "-b')");
            statement.execute("INSERT INTO veltelin_a.t (v) VALUES ('" + mark + "-a')");
            // Collections are named message_<host>_<database_name>.
            await(() -> messagesContain("message_127.0.0.1_veltelin_a", mark + "-a") && messagesContain("message_127.0.0.1_veltelin_b", mark + "-b"));
            assertFalse(messagesContain("message_127.0.0.1_veltelin_a", mark + "-b"));
        }
    }

    @Test
    void failedAndUnreadableJobsEndInterrupted() throws Exception {
        // The wrong password lets the engine start and then fail, so its callback writes
        // interrupted.
        requestJob("wrong-password", MYSQL + "database_name: 'veltelin_a', database_password: 'wrong'}");
        // replace changes only database_type, the one place mysql occurs in the prefix, so the
        // type check rejects this job before any engine is built.
        requestJob("oracle", MYSQL.replace("mysql", "oracle") + "database_name: 'veltelin_a', database_password: 'veltelin'}");
        awaitStatus("wrong-password", EmbeddedConstant.INTERRUPTED);
        awaitStatus("oracle", EmbeddedConstant.INTERRUPTED);
    }

    @Test
    void jobEntryStoresOnlyRecordsOfItsDatabase(CapturedOutput output) {
        // Read through the application's converter; records of this job would go to message_h_d.
        Job job = mongoTemplate.getConverter().read(Job.class, Document.parse("{_id: 'j', config: {database_host: 'h', database_name: 'd'}}"));
        JobEntry jobEntry = new JobEntry(job, mongoClientTemplates.getClientMongoOpertor("veltelin"));
        Schema sourceSchema = SchemaBuilder.struct().field("db", Schema.STRING_SCHEMA).build();
        Schema valueSchema = SchemaBuilder.struct().field("source", sourceSchema).build();
        // Three records that must not be stored: one with no value, one whose source.db names
        // another database, and one with no source field. The output must also contain the text
        // checked below.
        jobEntry.insertIntoMongo(new SourceRecord(null, null, "t", null, null));
        jobEntry.insertIntoMongo(new SourceRecord(null, null, "t", valueSchema, new Struct(valueSchema).put("source", new Struct(sourceSchema).put("db", "other"))));
        Schema noSource = SchemaBuilder.struct().field("after", Schema.STRING_SCHEMA).build();
        jobEntry.insertIntoMongo(new SourceRecord(null, null, "t", noSource, new Struct(noSource).put("after", "x")));
        assertEquals(0, mongoTemplate.getCollection("message_h_d").countDocuments());
        assertTrue(output.getOut().contains("insertIntoMongo happen exception"));
        // a failed insert reaches the engine, which stops before it commits the record's offset
        Struct own = new Struct(valueSchema).put("source", new Struct(sourceSchema).put("db", "d"));
        // The client waits at most 200 ms to find a server, so the insert fails quickly.
        try (MongoClient down = MongoClients.create("mongodb://127.0.0.1:1/?serverSelectionTimeoutMS=200")) {
            JobEntry mongoDown = new JobEntry(job, new ClientMongoOpertor(new MongoTemplate(down, "veltelin")));
            // This record belongs to the job's database, so it reaches the insert, whose
            // DataAccessException must come out of insertIntoMongo.
            assertThrows(DataAccessException.class, () -> mongoDown.insertIntoMongo(new SourceRecord(null, null, "t", valueSchema, own)));
        }
    }

    void requestJob(String id, String config) {
        // Id and config are spliced into JSON text, so they must not contain quotes; the literal
        // status must equal EmbeddedConstant.START_REQUESTED for the poll to find the job.
        mongoTemplate.insert(Document.parse("{_id: '" + id + "', status: 'start-requested', config: " + config + "}"), EmbeddedConstant.JOB_COLLECTION);
    }

    void awaitStatus(String id, String status) throws InterruptedException {
        await(() -> status.equals(mongoTemplate.getCollection(EmbeddedConstant.JOB_COLLECTION).find(new Document("_id", id)).first().getString("status")));
    }

    boolean messagesContain(String collection, String text) {
        for (Document document : mongoTemplate.getCollection(collection).find()) {
            if (document.toJson().contains(text)) {
                return true;
            }
        }
        return false;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is tried before each 200 ms sleep, so a condition that is already true
        // returns at once; after 60 s of false results, the assertion fails.
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(200)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }
}
