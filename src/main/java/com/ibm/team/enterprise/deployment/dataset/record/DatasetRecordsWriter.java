/*
 * Allocates and catalogs a new sequential dataset with fixed blocked 144-byte records, then writes
 * each record into it padded with trailing spaces to exactly 144 bytes. write runs the allocation
 * before opening the RecordWriter because the writer opens the dataset by name. A record longer
 * than 144 characters throws DatasetLreclException, and the records written before it are still
 * flushed and closed.
 */
package com.ibm.team.enterprise.deployment.dataset.record;

import com.ibm.jzos.RecordWriter;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZUtil;
import com.ibm.torrotix.zos.dataset.util.DatasetHelper;
import com.ibm.torrotix.zos.dataset.util.DatasetLreclException;

import java.io.IOException;
import java.util.List;

/**
 * Writes a list of specified records to a z/OS dataset
 */
public final class DatasetRecordsWriter {
    public static final int DATASET_LRECL = 144;

    private DatasetRecordsWriter() {
        //prevent instantiation
    }

    public static void write(List<DatasetRecord> datasetRecords, String dataset) throws IOException {
        createDataset(dataset);
        loadRecordsIntoDataset(datasetRecords, dataset);
    }
    
    private static void createDataset(String dataset) {
        String fullyQualifiedDsn = ZFile.getFullyQualifiedDSN(dataset, true);
        // The dummy DD name gives the allocation command a file name to bind to; it is freed right
        // after allocation so only the cataloged dataset remains.
        String targetDD = ZFile.allocDummyDDName();
        String command = "alloc fi(" + targetDD + ") " + //$NON-NLS-1$ //$NON-NLS-2$
                         "da(" + fullyQualifiedDsn + ") " + //$NON-NLS-1$ //$NON-NLS-2$ 
                         "reuse new dsorg(ps) " + //$NON-NLS-1$
                         "lrecl(" + DATASET_LRECL + ") " + //$NON-NLS-1$ //$NON-NLS-2$
                         "recfm(f,b) " + //$NON-NLS-1$
                         "CYL space(1,1) blksize(" + 1440 + ") catalog msg(wtp)"; //$NON-NLS-1$ //$NON-NLS-2$
        
        DatasetHelper.allocateDataset(command);
        ZFile.bpxwdyn("free fi(" + targetDD + ") msg(wtp)"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static void loadRecordsIntoDataset(List<DatasetRecord> datasetRecords, String dataset)
            throws IOException {
        RecordWriter writer = RecordWriter.newWriter(ZFile.getSlashSlashQuotedDSN(dataset, true),
                1);
        try {
            for (DatasetRecord datasetRecord : datasetRecords) {
                writeRecord(writer, datasetRecord.getRecord());
            }
        } finally {
            writer.flush();
            writer.close();
        }
    }

    private static void writeRecord(RecordWriter writer, String record) throws IOException {
        // The check must come before formatting because %-144s only pads: a 150-character record
        // would pass through as 150 bytes and not fit the record length.
        if (record.length() > DATASET_LRECL) {
            throw new DatasetLreclException(
                    "Action record exceeds record length " + DATASET_LRECL); //$NON-NLS-1$
        }
        // Example: the record "A;B" becomes "A;B" followed by 141 spaces, giving 144 characters.
        String formattedLine = String.format("%-" + DATASET_LRECL + "s", record); //$NON-NLS-1$//$NON-NLS-2$
        byte[] bytes = formattedLine.getBytes(ZUtil.getDefaultPlatformEncoding());
        writer.write(bytes, 0, bytes.length);
    }

}
