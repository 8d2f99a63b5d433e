/*
 * Builds one dataset record line by joining dsn type, action, source dataset, target dataset and
 * member with semicolons, all captured from a builder at construction. For example, the values T,
 * A, S, D and M produce "T;A;S;D;M".
 */
package com.ibm.team.enterprise.deployment.dataset.record;

public final class DeploymentRecord implements DatasetRecord {
    private static final String SEMICOLON = ";"; //$NON-NLS-1$

    private final String dsnType;
    private final String action;
    private final String sourceDsn;
    private final String targetDsn;
    private final String member;

    public DeploymentRecord(DatasetRecordBuilder datasetRecordBuilder) {
        // toString is called here on the type and action, so a null value for either fails at
        // construction; a null string field is instead printed as "null" in the record.
        this.dsnType = datasetRecordBuilder.getDsnType().toString();
        this.action = datasetRecordBuilder.getAction().toString();
        this.sourceDsn = datasetRecordBuilder.getSourceDsn();
        this.targetDsn = datasetRecordBuilder.getTargetDsn();
        this.member = datasetRecordBuilder.getMember();
    }

    @Override
    public String getRecord() {
        return this.dsnType + SEMICOLON + this.action + SEMICOLON + this.sourceDsn + SEMICOLON +
               this.targetDsn + SEMICOLON + this.member;
    }
}
