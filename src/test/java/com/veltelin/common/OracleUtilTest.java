/*
 * Checks the LogMiner SQL that OracleConfiguration builds from its fields, and checks that
 * OracleUtil.createConfig fails with SQLException when nothing answers at the given host and port.
 */
package com.veltelin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veltelin.config.OracleConfiguration;

import java.net.ServerSocket;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.junit.jupiter.api.Test;

class OracleUtilTest {

    @Test
    void buildersFillTheirOwnFieldsInTheOrderCreateConfigUses() {
        // Each create method reads only fields set before it, so every call comes after the
        // setters it needs.
        OracleConfiguration config = new OracleConfiguration();
        config.setDictionaryFile("j1_10_0_0_5_1521dictionary.ora");
        config.setDictionaryPath("/u01/utl");
        config.createBuildDictionarySql();
        config.setOnlineRedoLogs(Collections.singletonList("/redo1.log"));
        config.setArchiveRedoLogs(Arrays.asList("/arc2.log", "/arc1.log"));
        config.createAddLogminorSql();
        config.createInitAddLogminorSql();
        config.createStartLogminorSql();
        // A getter gives null until its create method has run.
        assertNull(config.getInitStartLogminorSql());
        config.createInitStartLogminorSql();
        // Quotes are doubled in owner and table names, so o'wner becomes 'o''wner'; the
        // LinkedHashSet fixes the IN list order as a, then b'c.
        config.createLogContentSql("o'wner", new LinkedHashSet<>(Arrays.asList("a", "b'c")));

        assertEquals("BEGIN dbms_logmnr_d.build('j1_10_0_0_5_1521dictionary.ora', '/u01/utl', DBMS_LOGMNR_D.STORE_IN_FLAT_FILE); END;", config.getBuildDictionarySql());
        assertEquals("BEGIN dbms_logmnr.add_logfile(logfilename=>'/redo1.log',options=>dbms_logmnr.NEW);END;", config.getAddLogminorSql());
        // The first archive log is added with NEW and each later one with ADDFILE, in list order,
        // not sorted: arc2 before arc1.
        assertEquals("BEGIN dbms_logmnr.add_logfile(logfilename=>'/arc2.log',options=>dbms_logmnr.NEW);"
                + " dbms_logmnr.add_logfile(logfilename=>'/arc1.log',options=>dbms_logmnr.ADDFILE);END;", config.getInitAddLogminorSql());
        // The dictionary file name is the path, a slash and the file; the start SCN stays a bind
        // parameter, as does the lower SCN bound of the content query.
        String start = "BEGIN dbms_logmnr.start_logmnr(startScn=>?, dictfilename=>'/u01/utl/j1_10_0_0_5_1521dictionary.ora',OPTIONS=>DBMS_LOGMNR.COMMITTED_DATA_ONLY);END;";
        assertEquals(start, config.getStartLogminorSql());
        assertEquals(start, config.getInitStartLogminorSql());
        assertEquals("SELECT scn,operation,timestamp,status,sql_redo,sql_undo,row_id,table_name FROM v$logmnr_contents WHERE seg_owner = 'o''wner'"
                + " AND seg_type_name='TABLE' AND operation != 'SELECT_FOR_UPDATE' AND scn > ? AND TABLE_NAME IN (upper('a'),upper('b''c')) ORDER BY SCN", config.getLogConetentSql());
    }

    @Test
    void createConfigThrowsWhenNoOracleListens() throws Exception {
        int port;
        // Opening a socket on port 0 yields a free port, which is closed again before createConfig
        // tries to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String json = "{_id: 'j1', config: {database_type: 'oracle', database_host: '127.0.0.1', database_port: " + port
                + ", database_name: 'orcl', database_username: 'u', database_password: 'p'}}";
        assertThrows(SQLException.class, () -> OracleUtil.createConfig(CommonTest.job(json), "/data/", Collections.singleton("t")));
    }
}
