/*
 * ArtifactInfo picks which containers to read and which item shapes to build from these values.
 * isDatasetLevel separates data set loops from directory loops.
 */
package com.ibm.torrotix.zos.generate.artifact.info;

/**
 * The items of a version the template is rendered over: its data sets, their members, the members
 * the deploy deleted, its directories and their files.
 */
public enum LoopType {
    PDS,
    Sequential,
    Member,
    /**
     * Members of the package's deleted data sets that the deploy really deleted: those that
     * deltaDeployed.xml does not record as missing from the target.
     */
    DeletedMemberExcludingMissingMembers,
    Directory,
    File;

    /**
     * True for the loop types over data sets and their members, the ones with target data sets.
     */
    public static boolean isDatasetLevel(LoopType loopType) {
        // Any constant added later counts as data set level unless this test also excludes it.
        return loopType != Directory && loopType != File;
    }
}
