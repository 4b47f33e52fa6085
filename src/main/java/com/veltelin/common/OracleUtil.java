/*
 * Opens Oracle connections through the JDBC thin driver and builds an OracleConfiguration for a
 * job from the job's stored database settings. createConfig connects once and reads the online
 * redo log members, the archived log names and the value of a `utl` parameter. It then derives the
 * dictionary and SCN file names and has the configuration generate its LogMiner SQL. Order
 * matters: the dictionary path and file name are set before the dictionary and start SQL are
 * built, and the log lists are set before the add-logfile SQL is built.
 */
package com.veltelin.common;

import com.veltelin.config.OracleConfiguration;
import com.veltelin.entity.EmbeddedConfig;
import com.veltelin.entity.Job;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import oracle.jdbc.driver.OracleDriver;

public class OracleUtil {

    /**
     * One instance, so that registering it on each createConnection call adds it to DriverManager
     * only once.
     */
    private static final Driver ORACLE_DRIVER = new OracleDriver();

    /**
     * Matches every parameter whose name contains "utl". createConfig keeps only the value of the
     * last row returned.
     */
    private static final String DICT_DIRECTORY_SQL = "SELECT value FROM v$parameter WHERE name LIKE '%utl%'";

    /**
     * Rows come newest sequence first, and createConfig keeps only column 4 (name). So the newest
     * archive becomes the first file in the generated add-logfile block.
     */
    public static final String ARCHIVE_LOG_FILE_SQL = "SELECT sequence#, FIRST_CHANGE#, NEXT_CHANGE#, name FROM v$archived_log ORDER BY sequence# desc";
    /**
     * Column 4, MEMBER, is the file path of each online redo log.
     */
    public static final String ONLINE_LOG_FILE_SQL = "SELECT GROUP#, STATUS, TYPE, MEMBER, IS_RECOVERY_DEST_FILE FROM v$logfile";

    public static Connection createConnection(String username,String password,String host, Integer port, String instance) throws SQLException {
        Connection conn = null;
        try {
            StringBuilder url = new StringBuilder().append("jdbc:oracle:thin:@").append(host).append(":").append(port).append(":").append(instance);
            DriverManager.registerDriver(ORACLE_DRIVER);
            conn = DriverManager.getConnection(url.toString(), username, password);
        } catch (SQLException e) {
            throw e;
        }
        return conn;
    }

    /**
     * storePath is prepended to the SCN file path with no separator, so it needs its own trailing
     * slash. tableNames is passed unchanged to createLogContentSql.
     */
    public static OracleConfiguration createConfig(Job job,String storePath, Set<String> tableNames) throws SQLException {
        EmbeddedConfig jobConfig = job.getConfig();
        String host = jobConfig.getDatabase_host();
        Integer port = jobConfig.getDatabase_port();
        String type = jobConfig.getDatabase_type();
        String username = jobConfig.getDatabase_username();
        String password = jobConfig.getDatabase_password();
        String jobName = job.get_id();
        // The database name is used as the SID part of the connection URL.
        String database = jobConfig.getDatabase_name();
        Connection conn = null;
        OracleConfiguration config = new OracleConfiguration();
        try {
            conn = OracleUtil.createConnection(username,password,host,port,database);
            // A single Statement serves all three queries. JDBC closes a statement's open
            // ResultSet when it runs the next query, so each read loop must finish before the next
            // executeQuery.
            Statement statement = conn.createStatement();
            ResultSet resultSet = statement.executeQuery(OracleUtil.ONLINE_LOG_FILE_SQL);
            List<String> onlineRedoLogs = new ArrayList<>();
            while (resultSet.next()) {
                onlineRedoLogs.add((String) resultSet.getObject(4));
            }
            List<String> archiveRedoLogs = new ArrayList<>();
            resultSet = statement.executeQuery(OracleUtil.ARCHIVE_LOG_FILE_SQL);
            while (resultSet.next()) {
                archiveRedoLogs.add((String) resultSet.getObject(4));
            }
            StringBuilder dictionaryFile = new StringBuilder();
            dictionaryFile.append(jobName).append("_")
                    .append(host.replace(".", "_")).append("_").append(port).append("dictionary.ora");
            config.setDictionaryFile(dictionaryFile.toString());
            StringBuilder scnFilePath = new StringBuilder();
            // For example, storePath /data/, job j1 and type oracle give
            // /data/j1/oracle_10_0_0_5_1521_scnFile.bat.
            scnFilePath.append(storePath)
                    .append(jobName).append("/")
                    .append(type).append("_")
                    .append(host.replace(".", "_")).append("_")
                    .append(port).append("_")
                    .append("scnFile.bat");
            resultSet = statement.executeQuery(DICT_DIRECTORY_SQL);
            // If several rows match, the last one wins. If none match, dictionaryPath stays null,
            // and the dictionary and start SQL builders below leave their fields unset.
            while (resultSet.next()) {
                config.setDictionaryPath(resultSet.getString(1));
            }
            // Relies on setDictionaryPath and setDictionaryFile having run above.
            config.createBuildDictionarySql();
            config.setScnFilePath(scnFilePath.toString());
            config.setOnlineRedoLogs(onlineRedoLogs);
            config.setArchiveRedoLogs(archiveRedoLogs);
            // The add-logfile builders read the log lists, so they must follow the two setters
            // above.
            config.createAddLogminorSql();
            config.createInitAddLogminorSql();
            config.createInitStartLogminorSql();
            config.createStartLogminorSql();
            config.createLogContentSql(username,tableNames);
        } catch (SQLException e) {
            throw e;
        } finally {
            // Runs on success and on failure, so the connection is not left open after a failed
            // query.
            if (conn != null) conn.close();
        }
        return config;
    }
}
