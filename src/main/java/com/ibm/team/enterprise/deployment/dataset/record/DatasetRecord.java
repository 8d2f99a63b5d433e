/*
 * Its one method gives the record text, so a lambda can serve as a record, as RexxExecutor does.
 */
package com.ibm.team.enterprise.deployment.dataset.record;

/**
 * One record of a data set that DatasetRecordsWriter writes.
 */
public interface DatasetRecord {

    String getRecord();
}
