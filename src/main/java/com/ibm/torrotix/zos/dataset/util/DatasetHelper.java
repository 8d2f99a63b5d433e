/*
 * Static wrappers over JZOS ZFile calls. The existence check and the removal both turn the name
 * into the quoted form that ZFile.getSlashSlashQuotedDSN builds before calling ZFile.
 */
package com.ibm.torrotix.zos.dataset.util;

import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;

/**
 * Allocates, finds and deletes catalogued data sets through JZOS.
 */
public final class DatasetHelper {

    private DatasetHelper() {
        // Nothing to do
    }

    /**
     * @param bpxwdynCommand a BPXWDYN allocation, e.g. "alloc fi(DD) da('A.B') new catalog ..."
     */
    public static void allocateDataset(String bpxwdynCommand) {
        // The command text is passed through unchanged, so its keywords and quoting are the
        // caller's responsibility.
        ZFile.bpxwdyn(bpxwdynCommand);
    }

    /**
     * @param dsnOrDsnWithMember a data set name, or DSN(MEMBER) for a member of a PDS
     */
    public static boolean isDatasetExist(String dsnOrDsnWithMember) {
        return ZFile.exists(ZFile.getSlashSlashQuotedDSN(dsnOrDsnWithMember, true));
    }

    /**
     * Deletes the data set; a null name or a data set that is not there leaves nothing to do.
     */
    public static void deleteDataset(String dsn) throws ZFileException {
        // Checking existence first means a missing data set is skipped rather than handed to
        // ZFile.remove.
        if (dsn != null && isDatasetExist(dsn)) {
            ZFile.remove(ZFile.getSlashSlashQuotedDSN(dsn, true));
        }
    }
}
