/*
 * Holds one job and the Mongo operator it writes with, and turns each Kafka Connect change record
 * passed to insertIntoMongo into a Mongo insert. Records with a null value, or whose source
 * database differs from the job's configured database, are dropped. The rest go to a collection
 * named from the message prefix, host and database, so each source database gets its own
 * collection. The constructor sets the job and operator, and this class only reads them
 * afterwards.
 */
package com.veltelin.Schedule;

import com.veltelin.common.EmbeddedConstant;
import com.veltelin.entity.Job;
import com.veltelin.repositories.ClientMongoOpertor;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.dao.DataAccessException;

public class JobEntry {

    private Logger logger = LogManager.getLogger();

    private Job job;

    private ClientMongoOpertor clientMongoOpertor;

    public JobEntry(Job job, ClientMongoOpertor clientMongoOpertor) {
        this.job = job;
        this.clientMongoOpertor = clientMongoOpertor;
    }

    /**
     * 将数据库kafka变更消息日志写入mongo
     */
    public void insertIntoMongo(SourceRecord record) {
        // A failed insert is logged and thrown on, so the engine stops before it commits the
        // record's offset; every other exception is logged and swallowed, so one bad record never
        // propagates out of this method.
        try {
            String sourceHost = this.job.getConfig().getDatabase_host();
            String database = this.job.getConfig().getDatabase_name();
            logger.info("receive change event from {}:{}, message:{}", sourceHost, database, record);
            // The cast assumes the value is a Struct; any other type throws ClassCastException,
            // which the generic catch logs and drops.
            Struct value = (Struct) record.value();
            if (value == null) {
                return;
            }
            // A value schema without a source field, or a null source struct, throws here, and the
            // generic catch drops the record.
            Struct source = value.getStruct("source");
            String sourceDb = source.getString("db");
            // 多库情况下,判断库是否匹配
            if(sourceDb==null || !sourceDb.equals(database)){
                return;
            }
            StringBuilder messageCollection = new StringBuilder();
            //根据库分表
            messageCollection.append(EmbeddedConstant.MESSAGE_COLLECTION).append("_").append(sourceHost).append("_").append(database);
            clientMongoOpertor.insertOne(record, messageCollection.toString());
        } catch (DataAccessException e) {
            logger.error("ConsumerRecordHandler.insertIntoMongo happen exception:", e);
            throw e;
        } catch (Exception e) {
            logger.error("ConsumerRecordHandler.insertIntoMongo happen exception:", e);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("JobEntry{");
        sb.append("job=").append(job);
        sb.append('}');
        return sb.toString();
    }
}
