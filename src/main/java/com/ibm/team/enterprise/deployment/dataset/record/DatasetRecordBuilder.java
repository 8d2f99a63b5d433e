/*
 * Collects one record's fields through chained setters that each return the builder. build then
 * passes the builder itself to the DeploymentRecord constructor, which reads the values back
 * through the getters.
 */
package com.ibm.team.enterprise.deployment.dataset.record;

/**
 * Builds the DeploymentRecord of one action on a data set or a member. Delete records name the
 * data set to act on as the target; they have no source data set.
 */
public final class DatasetRecordBuilder {

    public enum DsnType {
        DATASET, MEMBER
    }

    public enum Action {
        DELETE
    }

    private DsnType dsnType;
    private Action action;
    /**
     * Target and member default to empty strings, while dsnType and action stay null until they
     * are set.
     */
    private String targetDsn = "";
    private String member = "";

    public DatasetRecordBuilder dsnType(DsnType dsnType) {
        this.dsnType = dsnType;
        return this;
    }

    public DatasetRecordBuilder action(Action action) {
        this.action = action;
        return this;
    }

    public DatasetRecordBuilder targetDsn(String targetDsn) {
        this.targetDsn = targetDsn;
        return this;
    }

    public DatasetRecordBuilder member(String member) {
        this.member = member;
        return this;
    }

    public DeploymentRecord build() {
        return new DeploymentRecord(this);
    }

    public DsnType getDsnType() {
        return dsnType;
    }

    public Action getAction() {
        return action;
    }

    /**
     * Always empty, because no setter exists for a source data set.
     */
    public String getSourceDsn() {
        return "";
    }

    public String getTargetDsn() {
        return targetDsn;
    }

    public String getMember() {
        return member;
    }
}
