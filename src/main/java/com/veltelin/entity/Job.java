/*
 * Maps _id and the config subdocument of a job; the status key has no field here and is read and
 * written only through queries in JobSchedule.
 */
package com.veltelin.entity;

/**
 * A document of the Mongo collection EmbeddedConstant.JOB_COLLECTION.
 */
public class Job {

    private String _id;

    private EmbeddedConfig config;

    public String get_id() {
        return _id;
    }

    public EmbeddedConfig getConfig() {
        return config;
    }

    @Override
    public String toString() {
        return "Job{" +
                "_id='" + _id + '\'' +
                ", config=" + config +
                '}';
    }
}
