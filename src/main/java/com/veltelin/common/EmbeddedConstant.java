/*
 * Gathers shared constants: job state strings, Mongo collection names and prefixes, message status
 * values, and a DatabaseType enum. The enum maps a type name back to its constant through a static
 * lookup table.
 */
package com.veltelin.common;

import java.util.HashMap;
import java.util.Map;

public class EmbeddedConstant {

    public static final long DML_EVENT = 2;

    public static final String START_REQUESTED = "start-requested";

    public static final String RUNNING = "running";

    public static final String STOPPED = "stopped";

    public static final String INTERRUPTED = "interrupted";

    public static final String JOB_COLLECTION = "jobs";

    /**
     * Only a prefix; JobEntry appends _host_database to it to name each message collection.
     */
    public static final String MESSAGE_COLLECTION = "message";

    public static final String MESSAGE_STATUS_UNTREATED = "untreated";

    public static final String MESSAGE_STATUS_TREATED = "treated";


    public enum DatabaseType {
        MYSQL("mysql"),
        ORACLE("oracle");

        private String type;

        /**
         * Filled once when the enum class loads, keyed by each constant's type string. fromString
         * returns null for an unknown or null name, and the match is case-sensitive: "mysql" gives
         * MYSQL, while "MySQL" gives null.
         */
        private static final Map<String, DatabaseType> map = new HashMap<>();

        static {
            for (DatabaseType databaseType : DatabaseType.values()) {
                map.put(databaseType.getType(), databaseType);
            }
        }

        DatabaseType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public static DatabaseType fromString(String databaseType) {
            return map.get(databaseType);
        }
    }
}
