/*
 * Holds one job's LogMiner state and builds its SQL text from fields set beforehand: the
 * dictionary path and file, the online and archived redo log lists, and the schema and table
 * names. Each create method writes one SQL field. All of them except createLogContentSql leave
 * that field unchanged when their input is blank or empty. Statements containing ? still need the
 * caller to bind an SCN. lastSCN, rowId, lastBuildDictTimestamp, scnFilePath and tableNames are
 * only stored and returned for callers.
 */
package com.veltelin.config;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class OracleConfiguration {

    /**
     * The first %s takes the dictionary file name and the second takes the directory, giving a
     * flat-file dictionary build.
     */
    private static final String BUILD_DICTIONARY_SQL_TEMPLATE = "BEGIN dbms_logmnr_d.build('%s', '%s', DBMS_LOGMNR_D.STORE_IN_FLAT_FILE); END;";

    /**
     * %s takes the segment owner and the ? binds an exclusive lower SCN bound. The text ends at IN
     * so that createLogContentSql can append the parenthesised table list.
     */
    private static final String ANALYZE_LOG_CONTENT_SQL = "SELECT scn,operation,timestamp,status,sql_redo,sql_undo,row_id,table_name FROM v$logmnr_contents WHERE seg_owner = '%s' AND seg_type_name='TABLE' AND operation != 'SELECT_FOR_UPDATE' AND scn > ? AND TABLE_NAME IN ";

    /**
     * The same text as START_LOG_MINOR_SQL. Both bind the start SCN and take the full dictionary
     * file path.
     */
    private static final String INIT_START_LOG_MONOR_SQL = "BEGIN dbms_logmnr.start_logmnr(startScn=>?, dictfilename=>'%s',OPTIONS=>DBMS_LOGMNR.COMMITTED_DATA_ONLY);END;";

    private static final String START_LOG_MINOR_SQL = "BEGIN dbms_logmnr.start_logmnr(startScn=>?, dictfilename=>'%s',OPTIONS=>DBMS_LOGMNR.COMMITTED_DATA_ONLY);END;";

    /**
     * Not read by any builder here. It is only held for callers through its accessors.
     */
    private long lastBuildDictTimestamp;

    private String rowId;

    private long lastSCN;

    private String dictionaryPath;

    private List<String> onlineRedoLogs;

    private List<String> archiveRedoLogs;

    private String scnFilePath;

    private String buildDictionarySql;

    private String addLogminorSql;

    private String logConetentSql;

    private String initAddLogminorSql;

    private String initStartLogminorSql;

    private String startLogminorSql;

    /**
     * Separate from the Set given to createLogContentSql, and no builder reads it.
     */
    private String tableNames;

    private String dictionaryFile;

    /**
     * For example, path /u01/dict and file j1_10_0_0_5_1521dictionary.ora give
     * build('j1_10_0_0_5_1521dictionary.ora', '/u01/dict', ...). A blank path leaves
     * buildDictionarySql at its previous value, null at first.
     */
    public void createBuildDictionarySql() {
        if (StringUtils.isNotBlank(dictionaryPath)) {
            buildDictionarySql = String.format(BUILD_DICTIONARY_SQL_TEMPLATE, dictionaryFile, dictionaryPath);
        }
    }

    /**
     * Joins path and file with "/", for example /u01/dict/j1_10_0_0_5_1521dictionary.ora, and
     * inserts that into the start template.
     */
    public void createStartLogminorSql() {
        if (StringUtils.isNotBlank(dictionaryPath)) {
            StringBuilder dictionaryFileName = new StringBuilder();
            dictionaryFileName.append(dictionaryPath).append("/").append(dictionaryFile);
            startLogminorSql = String.format(START_LOG_MINOR_SQL, dictionaryFileName.toString());
        }
    }

    /**
     * Builds the same full dictionary path as createStartLogminorSql and differs from it only in
     * the field it writes.
     */
    public void createInitStartLogminorSql() {
        if (StringUtils.isNotBlank(dictionaryPath)) {
            StringBuilder dictionaryFileName = new StringBuilder();
            dictionaryFileName.append(dictionaryPath).append("/").append(dictionaryFile);
            initStartLogminorSql = String.format(INIT_START_LOG_MONOR_SQL, dictionaryFileName.toString());
        }
    }

    /**
     * The first file uses dbms_logmnr.NEW to start a fresh LogMiner file list, and each later file
     * uses ADDFILE. For example, archives a and b give BEGIN ...'a',options=>dbms_logmnr.NEW);
     * ...'b',options=>dbms_logmnr.ADDFILE);END; as one anonymous block.
     */
    public void createInitAddLogminorSql() {
        if (!CollectionUtils.isEmpty(archiveRedoLogs)) {
            StringBuilder sb = new StringBuilder();
            sb.append("BEGIN");

            int size = archiveRedoLogs.size();
            for (int i = 0; i < size; i++) {
                if (i == 0) {
                    sb.append(" dbms_logmnr.add_logfile(logfilename=>'").append(archiveRedoLogs.get(i)).append("',options=>dbms_logmnr.NEW);");
                } else {
                    sb.append(" dbms_logmnr.add_logfile(logfilename=>'").append(archiveRedoLogs.get(i)).append("',options=>dbms_logmnr.ADDFILE);");
                }
            }
            sb.append("END;");
            initAddLogminorSql = sb.toString();
        }
    }

    /**
     * Same NEW-then-ADDFILE block as createInitAddLogminorSql, built from the online redo log
     * members instead of the archives.
     */
    public void createAddLogminorSql() {
        if (!CollectionUtils.isEmpty(onlineRedoLogs)) {
            StringBuilder sb = new StringBuilder();
            sb.append("BEGIN");

            int size = onlineRedoLogs.size();
            for (int i = 0 ; i < size ; i++){
                if(i == 0){
                    sb.append(" dbms_logmnr.add_logfile(logfilename=>'").append(onlineRedoLogs.get(i)).append("',options=>dbms_logmnr.NEW);");
                }else{
                    sb.append(" dbms_logmnr.add_logfile(logfilename=>'").append(onlineRedoLogs.get(i)).append("',options=>dbms_logmnr.ADDFILE);");
                }
            }
            sb.append("END;");
            addLogminorSql = sb.toString();
        }
    }

    /**
     * For example, user SCOTT and tables {emp, o'x} give ...seg_owner = 'SCOTT'... TABLE_NAME IN
     * (upper('emp'),upper('o''x')) ORDER BY SCN. Table names are upper-cased by Oracle, but the
     * owner is compared exactly as passed. Names appear in the set's iteration order.
     */
    public void createLogContentSql(String username,Set<String> tableNames){
        //拼接sql语句
        // single quotes are doubled so values stay inside their SQL literals
        StringBuilder sb = new StringBuilder(String.format(ANALYZE_LOG_CONTENT_SQL,StringUtils.replace(username, "'", "''"))).append("(");
        for( String tableName : tableNames ){
            sb.append("upper(").append("'").append(StringUtils.replace(tableName, "'", "''")).append("'").append(")").append(",");
        }
        // deleteCharAt removes the comma left after the last table name before the list is closed.
        logConetentSql =  sb.deleteCharAt(sb.length() - 1).append(")").append(" ORDER BY SCN").toString();
    }

    public String getDictionaryPath() {
        return dictionaryPath;
    }

    public void setDictionaryPath(String dictionaryPath) {
        this.dictionaryPath = dictionaryPath;
    }

    public List<String> getOnlineRedoLogs() {
        return onlineRedoLogs;
    }

    public void setOnlineRedoLogs(List<String> onlineRedoLogs) {
        this.onlineRedoLogs = onlineRedoLogs;
    }

    public String getScnFilePath() {
        return scnFilePath;
    }

    public void setScnFilePath(String scnFilePath) {
        this.scnFilePath = scnFilePath;
    }

    public String getBuildDictionarySql() {
        return buildDictionarySql;
    }

    public void setBuildDictionarySql(String buildDictionarySql) {
        this.buildDictionarySql = buildDictionarySql;
    }

    public String getAddLogminorSql() {
        return addLogminorSql;
    }

    public void setAddLogminorSql(String addLogminorSql) {
        this.addLogminorSql = addLogminorSql;
    }

    public String getLogConetentSql() {
        return logConetentSql;
    }

    public void setLogConetentSql(String logConetentSql) {
        this.logConetentSql = logConetentSql;
    }

    public String getStartLogminorSql() {
        return startLogminorSql;
    }

    public void setStartLogminorSql(String startLogminorSql) {
        this.startLogminorSql = startLogminorSql;
    }

    public long getLastSCN() {
        return lastSCN;
    }

    public void setLastSCN(long lastSCN) {
        this.lastSCN = lastSCN;
    }

    public String getDictionaryFile() {
        return dictionaryFile;
    }

    public void setDictionaryFile(String dictionaryFile) {
        this.dictionaryFile = dictionaryFile;
    }

    public long getLastBuildDictTimestamp() {
        return lastBuildDictTimestamp;
    }

    public void setLastBuildDictTimestamp(long lastBuildDictTimestamp) {
        this.lastBuildDictTimestamp = lastBuildDictTimestamp;
    }

    public String getTableNames() {
        return tableNames;
    }

    public List<String> getArchiveRedoLogs() {
        return archiveRedoLogs;
    }

    public void setArchiveRedoLogs(List<String> archiveRedoLogs) {
        this.archiveRedoLogs = archiveRedoLogs;
    }

    public void setTableNames(String tableNames) {
        this.tableNames = tableNames;
    }

    public String getInitAddLogminorSql() {
        return initAddLogminorSql;
    }

    public void setInitAddLogminorSql(String initAddLogminorSql) {
        this.initAddLogminorSql = initAddLogminorSql;
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public String getInitStartLogminorSql() {
        return initStartLogminorSql;
    }

    public void setInitStartLogminorSql(String initStartLogminorSql) {
        this.initStartLogminorSql = initStartLogminorSql;
    }

    /**
     * Includes all fifteen fields, generated SQL strings among them.
     */
    @Override
    public String toString() {
        return "OracleConfiguration{" +
                "lastBuildDictTimestamp=" + lastBuildDictTimestamp +
                ", rowId='" + rowId + '\'' +
                ", lastSCN=" + lastSCN +
                ", dictionaryPath='" + dictionaryPath + '\'' +
                ", onlineRedoLogs=" + onlineRedoLogs +
                ", archiveRedoLogs=" + archiveRedoLogs +
                ", scnFilePath='" + scnFilePath + '\'' +
                ", buildDictionarySql='" + buildDictionarySql + '\'' +
                ", addLogminorSql='" + addLogminorSql + '\'' +
                ", logConetentSql='" + logConetentSql + '\'' +
                ", initAddLogminorSql='" + initAddLogminorSql + '\'' +
                ", initStartLogminorSql='" + initStartLogminorSql + '\'' +
                ", startLogminorSql='" + startLogminorSql + '\'' +
                ", tableNames='" + tableNames + '\'' +
                ", dictionaryFile='" + dictionaryFile + '\'' +
                '}';
    }
}
