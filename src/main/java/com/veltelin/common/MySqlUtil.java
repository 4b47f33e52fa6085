/*
 * Builds the Debezium configuration for an embedded MySQL connector from a job's connection
 * settings. Offsets go to a file-backed Kafka Connect store and schema history to a file history,
 * both in a folder under storePath named by the job id. The MySQL replica id is 223344 plus
 * floorMod of the job id's hash by 1,000,000,000, so it is never negative. It stays between 223344
 * and 1,000,223,343, inside int range.
 */
package com.veltelin.common;

import com.veltelin.entity.EmbeddedConfig;
import com.veltelin.entity.Job;

import io.debezium.config.Configuration;

public class MySqlUtil {

    public static Configuration createConfig(Job job, String storePath) {
        EmbeddedConfig config = job.getConfig();
        String host = config.getDatabase_host();
        Integer port = config.getDatabase_port();
        String type = config.getDatabase_type();
        String userName = config.getDatabase_username();
        String password = config.getDatabase_password();
        // The job id must be non-null, since its hashCode feeds the server id and it also names
        // the folder, the engine and the server.
        String jobName = job.get_id();

        StringBuilder offsetStorageFileFilenameBuilder = new StringBuilder();
        // storePath is joined with no separator, so it must end with one. For example, "/data/",
        // job j1, type mysql, host h and port 3306 give "/data/j1\mysql_h_3306_offset.dat".
        offsetStorageFileFilenameBuilder.append(storePath).append(jobName).append("\\").append(type).append("_").append(host).append("_").append(port).append("_").append("offset.dat");
        String offsetStorageFileFilename = offsetStorageFileFilenameBuilder.toString();

        StringBuilder databaseHistoryFileFilenameBuilder = new StringBuilder();
        // The name uses the same pattern as the offset file but ends in dbhistory.dat, so both
        // files sit side by side in the job's folder.
        databaseHistoryFileFilenameBuilder.append(storePath).append(jobName).append("\\").append(type).append("_").append(host).append("_").append(port).append("_").append("dbhistory.dat");
        String databaseHistoryFileFilename = databaseHistoryFileFilenameBuilder.toString();

        // The 60000 ms flush interval stores offsets once a minute. Each job takes its own replica
        // id from its job id, and the job id serves as both engine name and logical server name.
        return Configuration.create()
            .with("name", jobName)
            .with("connector.class", "io.debezium.connector.mysql.MySqlConnector")
            .with("offset.storage", "org.apache.kafka.connect.storage.FileOffsetBackingStore")
            //指定偏移量文件存放位置
            .with("offset.storage.file.filename", offsetStorageFileFilename)
            //指定偏移量更新的频率
            .with("offset.flush.interval.ms", 60000)
            .with("database.hostname", host)
            .with("database.port", port)
            .with("database.user", userName)
            .with("database.password", password)
            .with("database.server.id", 223344 + Math.floorMod(jobName.hashCode(), 1000000000))
            .with("database.server.name", jobName)
            .with("database.history", "io.debezium.relational.history.FileDatabaseHistory")
            .with("database.history.file.filename", databaseHistoryFileFilename)
            .build();
    }
}
