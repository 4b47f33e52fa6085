/*
 * Holds the connection settings of one job. Spring Data's converter fills these fields from the
 * keys of the job's config subdocument, whose names they match, since there are no setters.
 */
package com.veltelin.entity;

/**
 * The source database of a job.
 */
public class EmbeddedConfig {

    /**
     * Read through EmbeddedConstant.DatabaseType.fromString; only MySQL jobs get an engine.
     */
    private String database_type;

    private String database_host;

    private Integer database_port;

    private String database_name;

    private String database_username;

    private String database_password;

    public String getDatabase_type() {
        return database_type;
    }

    public String getDatabase_host() {
        return database_host;
    }

    public Integer getDatabase_port() {
        return database_port;
    }

    public String getDatabase_name() {
        return database_name;
    }

    public String getDatabase_username() {
        return database_username;
    }

    public String getDatabase_password() {
        return database_password;
    }

    @Override
    public String toString() {
        // Prints every setting except database_password.
        return "EmbeddedConfig{" +
                "database_type='" + database_type + '\'' +
                ", database_host='" + database_host + '\'' +
                ", database_port=" + database_port +
                ", database_name='" + database_name + '\'' +
                ", database_username='" + database_username + '\'' +
                '}';
    }
}
